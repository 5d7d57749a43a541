/*
 * Tests adding, selecting and deleting receivers on the main screen. Each test checks the list
 * view, the bond state of the Bluetooth device and what Settings holds after a reload. bondable
 * makes the shadow device accept bonding, so the tests can see pairDevice bond it and unpairDevice
 * remove the bond. startWithTwoReceivers adds FIRST and then SECOND, which leaves SECOND selected
 * because each add selects its entry.
 */
package de.galmerix.android.baselibary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import de.galmerix.android.baselibary.broadcast.DisableBluetoothReceiver;
import de.galmerix.android.baselibary.settings.Settings;

public class ReceiversTest extends AppTest {

	static final String FIRST = "00:11:22:33:44:55";
	static final String SECOND = "00:11:22:33:44:66";

	private static BluetoothDevice bondable(String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// Lets createBond on this device succeed, so a pairing ends in BOND_BONDED.
		shadowOf(device).setCreatedBond(true);
		return device;
	}

	private static MainActivity startWithTwoReceivers() {
		MainActivity activity = startApp();
		addReceiver(activity, FIRST, "Gate");
		addReceiver(activity, SECOND, "Garage");
		return activity;
	}

	@Test
	public void addPairsStoresAndSelectsReceiver() throws Exception {
		BluetoothDevice device = bondable(FIRST);
		MainActivity activity = startWithTwoReceivers();

		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
		ListView list = (ListView) activity.findViewById(R.id.list_receivers);
		assertEquals(2, list.getCount());
		// The checked row is the last receiver added.
		assertEquals("Garage", list.getItemAtPosition(list.getCheckedItemPosition()));
		assertEquals(activity.getString(R.string.no_last_impulse), ((TextView) activity.findViewById(R.id.text_last_impulse)).getText().toString());
		Settings settings = reloadedSettings();
		assertEquals(2, settings.getReceiverSettingsCount());
		assertEquals(SECOND, settings.getCurrentReceiverSettings().Address);
		assertEquals("Garage", settings.getCurrentReceiverSettings().Name);
		// A receiver added on the main screen has an empty admin PIN.
		assertEquals("", settings.getCurrentReceiverSettings().AdminPin);
	}

	@Test
	public void addWithBluetoothOffLeavesItOnForTheBondingAndSwitchesItOffLater() throws Exception {
		BluetoothDevice device = bondable(FIRST);
		MainActivity activity = startApp();
		// Bluetooth is switched off after the app starts. The add must turn it on for bonding and
		// leave an alarm pending that switches it off again.
		BluetoothAdapter.getDefaultAdapter().disable();
		addReceiver(activity, FIRST, "Gate");

		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(DisableBluetoothReceiver.IsPending(activity));
	}

	@Test
	public void addingAnAddressAgainKeepsOneEntryAndSelectsIt() throws Exception {
		// Adding FIRST again under another name must neither duplicate it nor rename it; it only
		// becomes the selection again.
		addReceiver(startWithTwoReceivers(), FIRST, "Gate again");

		Settings settings = reloadedSettings();
		assertEquals(2, settings.getReceiverSettingsCount());
		assertEquals(0, settings.getReceiverSettingsIndex());
		assertEquals("Gate", settings.getCurrentReceiverSettings().Name);
	}

	@Test
	public void invalidAddressShowsErrorAndAddsNothing() throws Exception {
		MainActivity activity = startApp();
		// This is not a valid Bluetooth address, so getRemoteDevice throws; idling the looper
		// shows the error dialog.
		addReceiver(activity, "not an address", "Gate");
		ShadowLooper.idleMainLooper();

		assertEquals(activity.getString(R.string.error_invalid_device), latestDialogMessage());
		assertEquals(0, reloadedSettings().getReceiverSettingsCount());
	}

	@Test
	public void selectingReceiverStoresIt() throws Exception {
		MainActivity activity = startWithTwoReceivers();
		ListView list = (ListView) activity.findViewById(R.id.list_receivers);
		shadowOf(list).performItemClick(0);
		assertEquals(0, list.getCheckedItemPosition());
		assertEquals(FIRST, reloadedSettings().getCurrentReceiverSettings().Address);
	}

	@Test
	public void deleteAsksAndUnpairsOnlyWhenConfirmed() throws Exception {
		BluetoothDevice device = bondable(FIRST);
		MainActivity activity = startWithTwoReceivers();
		ListView list = (ListView) activity.findViewById(R.id.list_receivers);
		shadowOf(list).performItemClick(0);

		click(activity, R.string.delete);
		// Cancel must change nothing: both entries stay and FIRST stays bonded.
		closeDialog(activity, openDialog(activity, DeleteDeviceDialog.class), R.string.cancel);
		assertEquals(2, reloadedSettings().getReceiverSettingsCount());
		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

		click(activity, R.string.delete);
		DeleteDeviceDialog dialog = openDialog(activity, DeleteDeviceDialog.class);
		closeDialog(activity, dialog, R.string.ok);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// After confirming, FIRST is unbonded and removed, and the clamped index leaves SECOND
		// current.
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		assertEquals(1, list.getCount());
		Settings settings = reloadedSettings();
		assertEquals(1, settings.getReceiverSettingsCount());
		assertEquals(SECOND, settings.getCurrentReceiverSettings().Address);
	}
}
