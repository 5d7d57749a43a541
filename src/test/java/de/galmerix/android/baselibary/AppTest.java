package de.galmerix.android.baselibary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;

import de.galmerix.android.baselibary.settings.BuildSettings;
import de.galmerix.android.baselibary.settings.Settings;

/**
 * Base of the tests: a fresh app for each test, as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void resetSingletons() throws Exception {
		// Robolectric keeps static singletons from one test to the next
		for (Class<?> singleton : new Class<?>[] { Settings.class, BuildSettings.class }) {
			Field current = singleton.getDeclaredField("_current");
			current.setAccessible(true);
			current.set(null, null);
		}
	}

	protected static MainActivity startApp() {
		return Robolectric.setupActivity(de.galmerix.android.business.user.MainActivity.class);
	}

	/** Clicks the view that shows the given text, as a user would */
	protected static void click(Activity activity, int textId) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	/** Waits for the commands under way, then shows what they sent to the screen */
	protected static void finishCommands() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getSimpleName().equals("CommandRunner")) {
				thread.join();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	protected static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
