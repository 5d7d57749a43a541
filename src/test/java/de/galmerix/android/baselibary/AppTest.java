/*
 * Gives every test class the same start: the singletons are reset before each test, the launcher
 * build's MainActivity is set up by Robolectric, and the helpers drive the UI by its visible text,
 * the way a user would. Dialog activities are started from the intent the caller recorded, and
 * their result is handed back explicitly. finishCommands joins the command threads and then runs
 * the main looper, so dialogs and refreshes are in place before the assertions.
 */
package de.galmerix.android.baselibary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		clear(Settings.class);
		// Both singletons keep their instance in a private static field named _current; nulling it
		// keeps the next getCurrent from reusing the old instance.
		clear(BuildSettings.class);
	}

	private static void clear(Class<?> singleton) throws Exception {
		Field current = singleton.getDeclaredField("_current");
		current.setAccessible(true);
		current.set(null, null);
	}

	/** The settings as the app loads them anew from its SharedPreferences */
	protected static Settings reloadedSettings() throws Exception {
		// Dropping the cached instance makes the assertions read what was written to
		// SharedPreferences, not the object the activity still holds.
		clear(Settings.class);
		return Settings.getCurrent(RuntimeEnvironment.getApplication());
	}

	protected static MainActivity startApp() {
		return Robolectric.setupActivity(de.galmerix.android.business.user.MainActivity.class);
	}

	protected static void addReceiver(Activity activity, String address, String name) {
		((EditText) activity.findViewById(R.id.edit_text_address)).setText(address);
		((EditText) activity.findViewById(R.id.edit_text_receiver_name)).setText(name);
		click(activity, R.string.add);
	}

	/** Starts the dialog that the activity asked for with startActivityForResult */
	protected static <T extends Activity> T openDialog(Activity activity, Class<T> dialogClass) {
		// peek leaves the request in place so closeDialog can take it later; the class check fails
		// the test if another activity was requested.
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(dialogClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(dialogClass, intent).setup().get();
	}

	/** Clicks a button of the dialog and hands its result back to the activity */
	protected static void closeDialog(Activity activity, Activity dialog, int buttonTextId) {
		click(dialog, buttonTextId);
		// get consumes the request that openDialog only peeked at, and receiveResult passes the
		// dialog's result code and intent to onActivityResult.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/** Clicks the view that shows the given text, as a user would */
	protected static void click(Activity activity, int textId) {
		String text = activity.getString(textId);
		ArrayList<View> views = new ArrayList<View>();
		// findViewsWithText also returns views whose text only contains the string, so only an
		// exact match is clicked; the first one wins.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views) {
			if (((TextView) view).getText().toString().equals(text)) {
				view.performClick();
				return;
			}
		}
		fail("no view shows " + text);
	}

	/** Waits for the commands under way, then shows what they sent to the screen */
	protected static void finishCommands() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads are matched by simple class name, and join waits for each one to end. Idling
			// the main looper then runs the dialogs and runOnUiThread work that the commands
			// posted.
			if (thread.getClass().getSimpleName().equals("CommandRunner")) {
				thread.join();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	protected static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was shown, so a test can assert that none appeared.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
