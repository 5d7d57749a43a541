/*
 * Sends each configuration command from the receiver settings screen to a receiver at ADDRESS,
 * then checks the exact line sent and the success dialog. Every command goes through the admin PIN
 * dialog. send enters the value, clicks the button, types 1234 into the dialog, returns OK and
 * waits for the command thread. openScreen switches the build flags on before the screen is
 * created, because the rows they govern are hidden otherwise.
 */
package de.galmerix.android.baselibary;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import bluegate.BluegateReceiver;
import de.galmerix.android.baselibary.settings.BuildSettings;

public class ReceiverSettingsTest extends AppTest {

	static final String ADDRESS = "00:11:22:33:44:55";

	private BluegateReceiver receiver;

	/** The screen of a build that can configure everything, with a receiver selected */
	private ReceiverSettingsActivity openScreen() throws Exception {
		// Adding through the main screen makes this the current receiver, which the settings
		// screen then works on.
		addReceiver(startApp(), ADDRESS, "Gate");
		BuildSettings buildSettings = BuildSettings.getCurrent();
		buildSettings.canConfigureName = buildSettings.canConfigureImpulseDuration = buildSettings.canConfigurePairingPin = true;
		buildSettings.canConfigureAdminPin = buildSettings.canExecuteFactoryReset = true;
		receiver = BluegateReceiver.attach(ADDRESS);
		return Robolectric.setupActivity(ReceiverSettingsActivity.class);
	}

	/** Enters the text, clicks the button, gives the admin PIN 1234 and waits for the command */
	private String send(ReceiverSettingsActivity activity, int editTextId, String text, int buttonId) throws Exception {
		// 0 means the command takes no input, as for the factory reset.
		if (editTextId != 0) {
			((EditText) activity.findViewById(editTextId)).setText(text);
		}
		activity.findViewById(buttonId).performClick();
		AdminPinDialog dialog = openDialog(activity, AdminPinDialog.class);
		((EditText) dialog.findViewById(R.id.edit_text_local_admin_pin)).setText("1234");
		closeDialog(activity, dialog, R.string.ok);
		finishCommands();
		// The admin PIN typed into the dialog is stored on the current receiver every time, even
		// when the input is then rejected.
		assertEquals("1234", reloadedSettings().getCurrentReceiverSettings().AdminPin);
		return latestDialogMessage();
	}

	private void assertSent(String command, int successId, String message) {
		// Exactly one line must have been sent, and the dialog must show the expected success
		// message.
		assertEquals(Collections.singletonList(command), receiver.received);
		assertEquals(RuntimeEnvironment.getApplication().getString(successId), message);
	}

	@Test
	public void setName() throws Exception {
		String message = send(openScreen(), R.id.edit_text_name, "Gate", R.id.button_set_name);
		assertSent("00001234#N=Gate\r", R.string.success_name_changed, message);
	}

	@Test
	public void setImpulseDuration() throws Exception {
		String message = send(openScreen(), R.id.edit_text_duration, "300", R.id.button_set_duration);
		// The expected line carries the admin PIN 1234 padded to eight digits and the duration 300
		// padded to four.
		assertSent("00001234#D=0300\r", R.string.success_duration_changed, message);
	}

	@Test
	public void setPairingPin() throws Exception {
		String message = send(openScreen(), R.id.edit_text_pin, "5678", R.id.button_set_pin);
		assertSent("00001234#P=5678\r", R.string.success_pin_changed, message);
	}

	@Test
	public void setAdminPin() throws Exception {
		String message = send(openScreen(), R.id.edit_text_admin_pin, "4321", R.id.button_set_admin_pin);
		// The new admin PIN 4321 is padded to eight digits, like the PIN that authorises it.
		assertSent("00001234#MP=00004321\r", R.string.success_admin_pin_changed, message);
	}

	@Test
	public void factoryReset() throws Exception {
		String message = send(openScreen(), 0, null, R.id.button_factory_reset);
		assertSent("00001234#MR\r", R.string.success_factory_reset, message);
	}

	@Test
	public void commandStaysPendingWhenTheScreenIsRecreatedBehindTheAdminPinDialog() throws Exception {
		openScreen();
		ActivityController<ReceiverSettingsActivity> controller = Robolectric.buildActivity(ReceiverSettingsActivity.class).setup();
		((EditText) controller.get().findViewById(R.id.edit_text_duration)).setText("300");
		controller.get().findViewById(R.id.button_set_duration).performClick();
		AdminPinDialog dialog = openDialog(controller.get(), AdminPinDialog.class);
		((EditText) dialog.findViewById(R.id.edit_text_local_admin_pin)).setText("1234");
		// The screen is recreated while the PIN dialog is open, so its result arrives at a new
		// activity, which must still send the command the old one asked for.
		controller.recreate();
		closeDialog(controller.get(), dialog, R.string.ok);
		finishCommands();
		assertSent("00001234#D=0300\r", R.string.success_duration_changed, latestDialogMessage());
	}

	@Test
	public void invalidInputShowsErrorAndSendsNothing() throws Exception {
		ReceiverSettingsActivity activity = openScreen();
		assertEquals(activity.getString(R.string.error_admin_pin_to_short), send(activity, R.id.edit_text_admin_pin, "123", R.id.button_set_admin_pin));
		assertEquals(activity.getString(R.string.error_pin_to_short), send(activity, R.id.edit_text_pin, "123", R.id.button_set_pin));
		// An empty duration and 199 are both rejected, while 300 is accepted in
		// setImpulseDuration. Each rejection still opens the PIN dialog first, since send expects
		// it.
		assertEquals(activity.getString(R.string.error_duration_to_small), send(activity, R.id.edit_text_duration, "", R.id.button_set_duration));
		assertEquals(activity.getString(R.string.error_duration_to_small), send(activity, R.id.edit_text_duration, "199", R.id.button_set_duration));
		// None of the rejected inputs may reach the receiver.
		assertTrue(receiver.received.isEmpty());
	}

	@Test
	public void rowsAreHiddenWhereTheBuildCannotConfigure() {
		// The launcher build set up by startApp allows none of these, so every row and the reset
		// button must be GONE.
		startApp();
		ReceiverSettingsActivity activity = Robolectric.setupActivity(ReceiverSettingsActivity.class);
		for (int id : new int[] { R.id.layoutEditName, R.id.layoutEditImpulseDuration, R.id.layoutEditPairingPin, R.id.layoutEditAdminPin, R.id.button_factory_reset }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
	}
}
