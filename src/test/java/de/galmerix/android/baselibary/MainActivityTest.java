/*
 * Checks the main screen as the launcher build starts it, its buttons to the other screens, and
 * the settings and info screens. Dialogs posted through the handler appear only after the main
 * looper is idled, which is why the start tests idle it before asking for the latest dialog.
 */
package de.galmerix.android.baselibary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import de.galmerix.android.baselibary.settings.BuildSettings;
import de.galmerix.android.baselibary.settings.Settings;

public class MainActivityTest extends AppTest {

	@Test
	public void launcherAppliesBuildSettingsAndShowsMainScreen() {
		MainActivity activity = startApp();
		ShadowLooper.idleMainLooper();

		assertNotNull(activity.findViewById(R.id.list_receivers));
		assertNull(latestDialogMessage());
		BuildSettings buildSettings = BuildSettings.getCurrent();
		// The launcher build must validate commands and require the admin PIN for every
		// configuration. It must not be a debug build, must not allow renaming or a factory reset,
		// and has maxImpulses 0.
		assertTrue(buildSettings.validateCommands && buildSettings.configureNameRequireAdminPin
				&& buildSettings.configureImpulseDurationRequireAdminPin && buildSettings.configurePairingPinRequireAdminPin
				&& buildSettings.configureAdminPinRequireAdminPin && buildSettings.executeFactoryResetRequireAdminPin);
		assertFalse(buildSettings.isDebug || buildSettings.canConfigureName || buildSettings.canExecuteFactoryReset);
		assertEquals(0, buildSettings.maxImpulses);
	}

	@Test
	public void startWithoutBluetoothShowsNotSupported() {
		// Without Bluetooth the adapter in Settings is null, which makes onCreate report the
		// not-supported error.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity activity = startApp();
		ShadowLooper.idleMainLooper();

		assertEquals(activity.getString(R.string.error_bluetooth_not_supported), latestDialogMessage());
	}

	@Test
	public void mainScreenOpensTheOtherScreens() {
		MainActivity activity = startApp();
		int[] buttons = { R.string.settings, R.string.receiver_settings, R.string.info };
		Class<?>[] screens = { SettingsActivity.class, ReceiverSettingsActivity.class, InfoActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			// getNextStartedActivity takes each intent off the queue, so every round sees the
			// screen opened by its own button.
			click(activity, buttons[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void settingsCheckboxesAreStoredAndShownAgain() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		((CheckBox) activity.findViewById(R.id.chkAllwaysAskForPin)).performClick();
		Settings settings = Settings.getCurrent(activity);
		// The first click turns the PIN option on, so it starts off; reset-Bluetooth also starts
		// off.
		assertTrue(settings.getAllwaysAskForPin());
		assertFalse(settings.getResetBluetoothState());

		((CheckBox) activity.findViewById(R.id.chkResetBluetoothState)).performClick();
		((CheckBox) activity.findViewById(R.id.chkAllwaysAskForPin)).performClick();
		// The Settings object read earlier already shows the new states, with no reload.
		assertFalse(settings.getAllwaysAskForPin());
		assertTrue(settings.getResetBluetoothState());

		// A new screen must show the stored states, not the defaults.
		SettingsActivity reopened = Robolectric.setupActivity(SettingsActivity.class);
		assertFalse(((CheckBox) reopened.findViewById(R.id.chkAllwaysAskForPin)).isChecked());
		assertTrue(((CheckBox) reopened.findViewById(R.id.chkResetBluetoothState)).isChecked());
	}

	@Test
	public void infoScreenClosesOnOk() {
		InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
		click(activity, R.string.ok);
		assertTrue(activity.isFinishing());
	}
}
