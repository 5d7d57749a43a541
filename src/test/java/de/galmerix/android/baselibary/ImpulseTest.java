/*
 * Drives the impulse button of the main screen against a receiver attached at ADDRESS. Each test
 * checks the line the receiver got, the dialog shown, and what Settings holds after a reload. A
 * success must store LastImpulse and raise the impulse count, every failure must leave both
 * untouched, and a build whose impulse limit is used up must send nothing.
 */
package de.galmerix.android.baselibary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Collections;

import bluegate.BluegateReceiver;
import de.galmerix.android.baselibary.services.BluetoothSPPService;
import de.galmerix.android.baselibary.settings.BuildSettings;
import de.galmerix.android.baselibary.settings.Settings;

public class ImpulseTest extends AppTest {

	static final String ADDRESS = "00:11:22:33:44:55";

	private static MainActivity startWithReceiver() {
		MainActivity activity = startApp();
		addReceiver(activity, ADDRESS, "Gate");
		return activity;
	}

	@Test
	public void impulseReachesReceiverAndIsStored() throws Exception {
		MainActivity activity = startWithReceiver();
		BluegateReceiver receiver = BluegateReceiver.attach(ADDRESS);

		click(activity, R.string.impulse);
		finishCommands();

		// The impulse is the single line "I\r".
		assertEquals(Collections.singletonList("I\r"), receiver.received);
		assertEquals(activity.getString(R.string.success_send_impulse), latestDialogMessage());
		assertNotEquals(activity.getString(R.string.no_last_impulse), ((TextView) activity.findViewById(R.id.text_last_impulse)).getText().toString());
		Settings settings = reloadedSettings();
		assertNotNull(settings.getCurrentReceiverSettings().LastImpulse);
		assertEquals(1, settings.getImpulseCount());
	}

	@Test
	public void impulseErrorsAreShownAndNothingIsStored() throws Exception {
		// no receiver selected
		MainActivity activity = startApp();
		// Before any receiver is added there is no current receiver, which ends in the
		// invalid-device error.
		click(activity, R.string.impulse);
		finishCommands();
		assertEquals(activity.getString(R.string.error_invalid_device), latestDialogMessage());

		// a receiver whose answer is not the echo of the command
		addReceiver(activity, ADDRESS, "Gate");
		// Feeds an answer that differs from the sent "I\r", so the receiver counts as refusing the
		// command.
		shadowOf(socket()).getInputStreamFeeder().write("X\r".getBytes("US-ASCII"));
		click(activity, R.string.impulse);
		finishCommands();
		assertEquals(activity.getString(R.string.error_command_not_accepted), latestDialogMessage());

		// a receiver that does not answer
		ShadowBluetoothDevice.reset();
		click(activity, R.string.impulse);
		finishCommands();
		assertEquals(activity.getString(R.string.error_device_not_responding), latestDialogMessage());

		// a receiver that cannot be connected: its socket was closed by the last try
		shadowOf(socket()).setConnectException(new IOException("out of range"));
		click(activity, R.string.impulse);
		finishCommands();
		assertEquals(activity.getString(R.string.error_not_connected), latestDialogMessage());

		// All four failures together must leave no LastImpulse and a count of 0.
		Settings settings = reloadedSettings();
		assertNull(settings.getCurrentReceiverSettings().LastImpulse);
		assertEquals(0, settings.getImpulseCount());
	}

	private static BluetoothSocket socket() throws IOException {
		// Built from the same address and the UUID that BluetoothSPPService uses. The test relies
		// on this being the socket the command connects through, so the input and connect errors
		// set here reach it.
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(BluetoothSPPService.MY_UUID);
	}

	@Test
	public void impulseLimitOfLiteVersionStaysInForce() throws Exception {
		MainActivity activity = startWithReceiver();
		BluegateReceiver receiver = BluegateReceiver.attach(ADDRESS);
		// With a limit of 1 and one impulse already counted, the next impulse must be refused
		// before anything is sent, and the count must stay at 1.
		BuildSettings.getCurrent().maxImpulses = 1;
		Settings.getCurrent(activity).setImpulseCount(1);

		click(activity, R.string.impulse);
		finishCommands();

		assertEquals(activity.getString(R.string.error_lite_version_expired), latestDialogMessage());
		assertTrue(receiver.received.isEmpty());
		assertEquals(1, reloadedSettings().getImpulseCount());
	}
}
