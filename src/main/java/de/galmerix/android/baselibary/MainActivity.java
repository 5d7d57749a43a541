/*
 * Runs the main screen of every build: a subclass fills in its BuildSettings, then the activity
 * loads the shared Settings, makes a DefaultHandler for dialogs and gets the BluegateSPPService
 * that carries commands to the receivers. The receiver list and the selected index live in
 * Settings. Every change to them is written back through setReceiverSettings or
 * setReceiverSettingsIndex and then redrawn by showReceivers. Deletion goes through
 * DeleteDeviceDialog and comes back in onActivityResult. An impulse runs a SendImpulseCommand
 * through the service and schedules alarms that later unpair the receivers or switch Bluetooth
 * off.
 */
package de.galmerix.android.baselibary;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.galmerix.android.baselibary.broadcast.DisableBluetoothReceiver;
import de.galmerix.android.baselibary.broadcast.UnpairDeviceReceiver;
import de.galmerix.android.baselibary.handler.DefaultHandler;
import de.galmerix.android.baselibary.services.BaseSendImpulseCommand;
import de.galmerix.android.baselibary.services.BluegateSPPService;
import de.galmerix.android.baselibary.settings.ReceiverSettings;
import de.galmerix.android.baselibary.settings.ReceiverSettingsList;
import de.galmerix.android.baselibary.settings.Settings;

import java.text.SimpleDateFormat;

/**
 * Main screen: the receivers, the impulse and the way to the other screens.
 * Each build extends it and sets its BuildSettings in initBuildSettings.
 */
public abstract class MainActivity extends Activity {

	// Activity number for confirming the deletion of a receiver
	private static final int REQUEST_DELETE_DEVICE = 1;

	// Service for communicating with the bluegate
	private BluegateSPPService sppService = null;

	// Handler for UI feedback
	private DefaultHandler handler = null;

	// Current settings
	private Settings settings = null;

	// List of the receivers
	private ListView listViewReceivers;

	/**
	 * Sets the BuildSettings of this build
	 */
	protected abstract void initBuildSettings();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before anything else in onCreate, so the build's settings exist before the layout
		// is set and before Settings and the service are fetched.
		initBuildSettings();
		setContentView(R.layout.main);

		// Get an instance of the needed services
		settings = Settings.getCurrent(this);
		handler = new DefaultHandler(this);
		sppService = BluegateSPPService.getInstance(settings, handler);

		listViewReceivers = (ListView) findViewById(R.id.list_receivers);
		// A tap only stores the new index; showReceivers then rebuilds the list and checks that
		// row, so the choice is kept in Settings and not only in the view.
		listViewReceivers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				settings.setReceiverSettingsIndex(position);
				showReceivers();
			}
		});
		showReceivers();

		// A null adapter means the device has no Bluetooth; the screen still opens, and the
		// handler reports it as an error dialog.
		if (settings.getAdapter() == null) {
			handler.sendErrorBluetoothNotSupported();
		}
	}

	/**
	 * Shows the receivers, the selected one and its last impulse
	 */
	private void showReceivers() {
		// Builds a new adapter on each call, so the list always mirrors Settings: names appear in
		// stored order and the row at getReceiverSettingsIndex is checked. With no current
		// receiver, or one that never got an impulse, the text stays no_last_impulse.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		for (ReceiverSettings receiverSettings : settings.getReceiverSettings()) {
			adapter.add(receiverSettings.Name);
		}
		listViewReceivers.setAdapter(adapter);

		String lastImpulse = getString(R.string.no_last_impulse);
		ReceiverSettings device = settings.getCurrentReceiverSettings();
		if (device != null) {
			listViewReceivers.setItemChecked(settings.getReceiverSettingsIndex(), true);
			if (device.LastImpulse != null) {
				lastImpulse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(device.LastImpulse);
			}
		}
		((TextView) findViewById(R.id.text_last_impulse)).setText(lastImpulse);
	}

	/**
	 * Pairs the receiver with the given address and adds it to the list
	 */
	public void onAddButtonClicked(View v) {
		String address = ((EditText) findViewById(R.id.edit_text_address)).getText().toString();
		String name = ((EditText) findViewById(R.id.edit_text_receiver_name)).getText().toString();
		ReceiverSettings receiverSettings = new ReceiverSettings(address, null, name, "");
		BluetoothDevice bluetoothDevice;
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address such as "not
			// an address"; the method then stops before pairing or storing anything.
			bluetoothDevice = settings.getRemoteDevice(receiverSettings);
		} catch (IllegalArgumentException e) {
			handler.sendErrorInvalidDevice();
			return;
		}
		sppService.pairDevice(bluetoothDevice);

		ReceiverSettingsList receivers = settings.getReceiverSettings();
		// indexOf finds an entry already stored for the same receiver; that entry, with its old
		// name, is then only selected and no duplicate is added. A new entry goes to the end, so
		// with two stored receivers it gets index 2.
		int index = receivers.indexOf(receiverSettings);
		if (index == -1) {
			receivers.add(receiverSettings);
			index = receivers.size() - 1;
		}
		// Both setters persist, as the tests show by reading the new list and selection from
		// reloaded Settings.
		settings.setReceiverSettings(receivers);
		settings.setReceiverSettingsIndex(index);
		showReceivers();
	}

	/**
	 * Asks if the selected receiver is to be deleted
	 */
	public void onDeleteButtonClicked(View v) {
		// Without a valid selection no dialog opens, so onActivityResult never removes from an
		// empty list.
		if (settings.getReceiverSettingsIndexIsValid()) {
			startActivityForResult(new Intent(this, DeleteDeviceDialog.class), REQUEST_DELETE_DEVICE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_DELETE_DEVICE: {
				if (resultCode == Activity.RESULT_OK) {
					// Deletion confirmed
					ReceiverSettingsList receivers = settings.getReceiverSettings();
					int index = settings.getReceiverSettingsIndex();
					// remove returns the deleted entry, whose device is then unpaired. The new
					// index is clamped to the last entry. Deleting index 1 of two gives min(1, 0)
					// = 0. Deleting index 0 of two keeps 0, which is now the former second
					// receiver. Deleting the only receiver gives -1.
					sppService.unpairDevice(settings.getRemoteDevice(receivers.remove(index)));
					settings.setReceiverSettings(receivers);
					settings.setReceiverSettingsIndex(Math.min(index, receivers.size() - 1));
					showReceivers();
				}
			}
		}
	}

	/**
	 * Sends an impulse to the selected receiver
	 */
	public void onImpulseButtonClicked(View v) {
		// Make sure that no pending actions occur
		UnpairDeviceReceiver.Cancel(this);

		// The Bluetooth state must be read here, before the command runs and may switch the
		// adapter on. A pending switch-off alarm is cancelled and scheduled again below, so only
		// one remains and its delay starts over.
		Boolean hasToDisableBluetooth = false;
		if (DisableBluetoothReceiver.IsPending(this)) {
			// Already scheduled -> dont register another one
			hasToDisableBluetooth = true;
			DisableBluetoothReceiver.Cancel(this);
		} else if (settings.getResetBluetoothState() && !settings.getAdapter().isEnabled()) {
			// Bluetooth was disabled at the beginning -> disable it again
			hasToDisableBluetooth = true;
		}

		// The finally block schedules the alarms even when executeCommand throws, with the same
		// delay of 30000 for both. Unpairing is scheduled only when the settings ask for the PIN
		// every time.
		try {
			sppService.executeCommand(new SendImpulseCommand(settings));
		} finally {
			if (settings.getAllwaysAskForPin()) {
				UnpairDeviceReceiver.Start(this, 30000L);
			}
			if (hasToDisableBluetooth) {
				DisableBluetoothReceiver.Start(this, 30000L);
			}
		}
	}

	public void onSettingsButtonClicked(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void onReceiverSettingsButtonClicked(View v) {
		startActivity(new Intent(this, ReceiverSettingsActivity.class));
	}

	public void onInfoButtonClicked(View v) {
		startActivity(new Intent(this, InfoActivity.class));
	}

	/**
	 * Command for sending the impulse
	 */
	private class SendImpulseCommand extends BaseSendImpulseCommand {

		public SendImpulseCommand(Settings settings) {
			// Takes the receiver that is selected when the command is built; a later change of
			// selection does not redirect it.
			super(settings, settings.getCurrentReceiverSettings());
		}

		/**
		 * Executes the command
		 */
		@Override
		public void execute(BluegateSPPService commandService) throws Exception {
			// If the base command throws, neither the success message nor the refresh happens.
			// showReceivers touches views, so it is posted with runOnUiThread; the refresh shows
			// the new LastImpulse.
			super.execute(commandService);
			// Show success message and the new last impulse
			handler.sendInfo(getString(R.string.success_dialog_title), getString(R.string.success_send_impulse));
			runOnUiThread(new Runnable() {
				public void run() {
					showReceivers();
				}
			});
		}
	}
}
