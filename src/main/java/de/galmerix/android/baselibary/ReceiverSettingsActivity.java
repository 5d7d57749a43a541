/*
 * Lets the user change receiver settings (name, impulse duration, pairing pin, admin pin) and
 * trigger a factory reset, each as a command object handed to the shared BluegateSPPService.
 * BuildSettings decides per option whether its controls are shown and whether an admin pin must be
 * asked first. When a pin is needed, the command is parked in pendingCommand and AdminPinDialog is
 * started. onActivityResult stores the returned pin in the receiver settings and then runs the
 * parked command. The parked command's class name survives activity recreation through the saved
 * state, and configureButton re-attaches the matching freshly built command.
 */
package de.galmerix.android.baselibary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.galmerix.android.baselibary.handler.DefaultHandler;
import de.galmerix.android.baselibary.services.BluegateSPPService;
import de.galmerix.android.baselibary.services.BluegateSPPService.ICommand;
import de.galmerix.android.baselibary.services.DefaultAnswerValidator;
import de.galmerix.android.baselibary.services.RebootDeviceAnswerValidator;
import de.galmerix.android.baselibary.settings.BuildSettings;
import de.galmerix.android.baselibary.settings.Settings;

/**
 * Activity for configuring settings of the receiver
 */
public class ReceiverSettingsActivity extends FragmentActivity {
	
	// Activity nummber for request admin pin
	private static final int REQUEST_ADMIN_PIN = 1;
	
	// Key of the pending command's class in the saved state
	private static final String STATE_PENDING_COMMAND = "pendingCommand";
	
	// Service for communicating with the bluegate
	private BluegateSPPService sppService = null;
	
	// Handler for UI feedback
	private DefaultHandler handler = null;
	
	// Current settings
	private Settings settings = null;
	
	// Textboxes
	private EditText editTextName;
	private EditText editTextDuration;
	private EditText editTextPin;
	private EditText editTextAdminPin;
	
	// Current pending command
	private BluegateSPPService.ICommand pendingCommand;
	
	// Class of the command that was pending when the activity was recreated
	private String restoredPendingCommand;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_settings);
        
        // Get the textboxes
        editTextName = (EditText) findViewById(R.id.edit_text_name);
        editTextDuration = (EditText) findViewById(R.id.edit_text_duration);
        editTextPin = (EditText) findViewById(R.id.edit_text_pin);
        editTextAdminPin = (EditText) findViewById(R.id.edit_text_admin_pin);
        
        // This has to be read before the configureView calls below, because configureButton
        // compares each new command's class name against restoredPendingCommand to rebuild
        // pendingCommand.
        if (savedInstanceState != null) {
        	restoredPendingCommand = savedInstanceState.getString(STATE_PENDING_COMMAND);
        }
        
        // Configure the Views
        configureView(BuildSettings.getCurrent().canConfigureName, BuildSettings.getCurrent().configureNameRequireAdminPin, editTextName, R.id.button_set_name, R.id.layoutEditName, new SetNameCommand());
		configureView(BuildSettings.getCurrent().canConfigureImpulseDuration, BuildSettings.getCurrent().configureImpulseDurationRequireAdminPin, editTextDuration, R.id.button_set_duration, R.id.layoutEditImpulseDuration, new SetDurationCommand());
		configureView(BuildSettings.getCurrent().canConfigurePairingPin, BuildSettings.getCurrent().configurePairingPinRequireAdminPin, editTextPin, R.id.button_set_pin, R.id.layoutEditPairingPin, new SetPinCommand());
		configureView(BuildSettings.getCurrent().canConfigureAdminPin, BuildSettings.getCurrent().configureAdminPinRequireAdminPin, editTextAdminPin, R.id.button_set_admin_pin, R.id.layoutEditAdminPin, new SetAdminPinCommand());
		configureButton(BuildSettings.getCurrent().canExecuteFactoryReset, BuildSettings.getCurrent().executeFactoryResetRequireAdminPin, R.id.button_factory_reset, new FactoryResetCommand());
        
		// Get an instance of the needed services
		settings = Settings.getCurrent(this);
		handler = new DefaultHandler(this);
    	// The commands report success and errors through this handler, and executeCommand hands
    	// them to this service instance.
    	sppService = BluegateSPPService.getInstance(settings, handler);
	}

	/**
	 * Configure an OnClick eventhandler
	 * @param canConfigure
	 * @param requestAdminPin
	 * @param buttonId
	 * @param command
	 */
	private void configureButton(Boolean canConfigure, Boolean requestAdminPin, int buttonId, ICommand command) {
		// Only configure it when can configure is true
		if (canConfigure) {
			Button button = (Button) findViewById(buttonId);
	        button.setOnClickListener(new CustomOnClickListener(command, requestAdminPin));
	        // The admin pin dialog answers the recreated activity, so its command is pending again
	        if (command.getClass().getName().equals(restoredPendingCommand)) {
	        	// Example: if SetPinCommand was pending when the activity was destroyed,
	        	// restoredPendingCommand holds its class name, so the new SetPinCommand built in
	        	// onCreate becomes pendingCommand and onActivityResult has a command to run.
	        	pendingCommand = command;
	        }
		} else {
			// Hide the button
			Button button = (Button) findViewById(buttonId);
			// Only the button is hidden here; configureView also hides the text field's layout,
			// while the factory reset button has no layout to hide.
			button.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Configure the views
	 * @param canConfigure
	 * @param requestAdminPin
	 * @param textbox
	 * @param buttonId
	 * @param layoutId
	 * @param command
	 */
	private void configureView(Boolean canConfigure, Boolean requestAdminPin, EditText textbox, int buttonId, int layoutId, ICommand command) {
		// Set onclick listener
		configureButton(canConfigure, requestAdminPin, buttonId, command);
        // The text field's Enter key runs the same command with the same admin pin flag as the
        // button; when the option is off, the whole row with the text field is hidden.
        if (canConfigure) {
        	// Set the Oneditor listener
		    textbox.setOnEditorActionListener(new CustomOnEditorActionListener(command, requestAdminPin));
        } else {
	        // Hide the Layoout
        	LinearLayout layout = (LinearLayout) findViewById(layoutId);
	        layout.setVisibility(View.GONE);
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the class name is saved, not the command object; a new instance is enough because
		// every command reads its input from the text fields when it runs.
		if (pendingCommand != null) {
			outState.putString(STATE_PENDING_COMMAND, pendingCommand.getClass().getName());
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
	        // Only RESULT_OK is handled; on cancel the command stays in pendingCommand but nothing
	        // is sent.
	        case REQUEST_ADMIN_PIN: {
	        	if (resultCode == Activity.RESULT_OK) {
	        		// Admin pin received
	    	        Bundle b = data.getExtras();
	    	        String adminPin = b.getString(AdminPinDialog.EXTRA_ADMIN_PIN);
	    	        // The pin from the dialog is written into the current receiver settings and
	    	        // committed before the command runs, and executeCommand gets requestAdminPin
	    	        // false so the dialog is not shown a second time.
	    	        settings.getCurrentReceiverSettings().AdminPin = adminPin;
	    	        settings.commitReceiverSettingsChanges();
	        		executeCommand(pendingCommand, false);	
	        	}
	        }
        }
    }
	
	
	/**
	 * Executes the given command. Handles adminpin if required
	 * @param command
	 * @param requestAdminPin
	 */
	private void executeCommand(ICommand command, Boolean requestAdminPin) {
		// startActivityForResult returns at once, so the command cannot run here; it is stored in
		// pendingCommand and runs later from onActivityResult.
		if (requestAdminPin) {
			// Ask for admin pin
    		Intent adminPinIntent = new Intent(this, AdminPinDialog.class);
            startActivityForResult(adminPinIntent, REQUEST_ADMIN_PIN);
            pendingCommand = command;
    	} else {
    		// Without a pin request the command goes straight to the service; each command passes
    		// its own BuildSettings flag to sendMessage.
    		sppService.executeCommand(command);
    	}
	}
	
	/**
	 * Onclick handler
	 */
	private class CustomOnClickListener implements View.OnClickListener {

		// Command and admin pin
		private ICommand command;
		private Boolean requestAdminPin;
		
		public CustomOnClickListener(ICommand command, Boolean requestAdminPin) {
			this.command = command;
			this.requestAdminPin = requestAdminPin;
		}

		public void onClick(View v) {
			executeCommand(command, requestAdminPin);
		}
	};
	
	/**
	 * OnEditor event handler
	 */
	private class CustomOnEditorActionListener implements TextView.OnEditorActionListener {
		
		// Command and admin pin
		private ICommand command;
		private Boolean requestAdminPin;
		
		public CustomOnEditorActionListener(ICommand command, Boolean requestAdminPin) {
			this.command = command;
			this.requestAdminPin = requestAdminPin;
		}

		/**
		 * Only an Enter key-down triggers the command, so one press sends once; IME actions that
		 * arrive with a null event are not handled and false is returned for them.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Return pressed
            boolean handled = false;
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				executeCommand(command, requestAdminPin);
            	handled = true;
            }
            return handled;
		}
	};
	
	/**
	 * Command for executing the factory reset
	 */
	private class FactoryResetCommand implements BluegateSPPService.ICommand {
		/**
		 * Executes the command
		 */
		public void execute(BluegateSPPService commandService) throws Exception {
			// Send message to bluegate
			commandService.sendMessage("MR", new RebootDeviceAnswerValidator(commandService), BuildSettings.getCurrent().executeFactoryResetRequireAdminPin);
        	// The success info is only reached when sendMessage returns; if it throws, the
        	// exception leaves execute and no success message is sent.
        	handler.sendInfo(getString(R.string.success_dialog_title), getString(R.string.success_factory_reset));
		}
    };
    
    /**
	 * Command for setting a new admin pin
	 */
	private class SetAdminPinCommand implements BluegateSPPService.ICommand {
		/**
		 * Executes the command
		 */
		public void execute(BluegateSPPService commandService) throws Exception {
			// Do some basic validation
			String adminPin = editTextAdminPin.getText().toString();
			// Pins shorter than 4 characters are rejected with an error and nothing is sent.
			if (adminPin.length() < 4) {
				handler.sendError(getString(R.string.error_title), getString(R.string.error_admin_pin_to_short));
			} else {
				// Format admin pin
				adminPin = String.format("%8s", adminPin).replace(" ", "0");
				// Send message to bluegate
				String message = "MP=" + adminPin;
				// The pin was left-padded with zeros to 8 characters, e.g. "1234" becomes
				// "00001234" and the message "MP=00001234"; longer pins are not cut, and spaces
				// typed inside the pin also turn into zeros.
				commandService.sendMessage(message, new DefaultAnswerValidator(commandService), BuildSettings.getCurrent().configureAdminPinRequireAdminPin);
	        	handler.sendInfo(getString(R.string.success_dialog_title), getString(R.string.success_admin_pin_changed));
			}
		}
    };
    
    /**
	 * Command for setting a new pin
	 */
	private class SetPinCommand implements BluegateSPPService.ICommand {
		/**
		 * Executes the command
		 */
		public void execute(BluegateSPPService commandService) throws Exception {
			// Do some basic validation
			String pin = editTextPin.getText().toString();
			// The pairing pin needs at least 4 characters and, unlike the admin pin, is sent
			// unpadded, e.g. "1234" as "P=1234".
			if (pin.length() < 4) {
				handler.sendError(getString(R.string.error_title), getString(R.string.error_pin_to_short));
			} else {
				// Send message to bluegate
				String message = "P=" + pin;
				// Pin and name changes use RebootDeviceAnswerValidator like the factory reset,
				// while admin pin and duration changes use DefaultAnswerValidator.
				commandService.sendMessage(message, new RebootDeviceAnswerValidator(commandService), BuildSettings.getCurrent().configurePairingPinRequireAdminPin);
	        	handler.sendInfo(getString(R.string.success_dialog_title), getString(R.string.success_pin_changed));
			}
		}
    };
    
    /**
	 * Command for setting the impulse time
	 */
	private class SetDurationCommand implements BluegateSPPService.ICommand {
		/**
		 * Executes the command
		 */
		public void execute(BluegateSPPService commandService) throws Exception {
			// Do some basic validation
			String duration = editTextDuration.getText().toString();
			// An empty field gives the same too-small error as a value under 200.
			if (duration.length() == 0) {
				handler.sendError(getString(R.string.error_title), getString(R.string.error_duration_to_small));
			} else 	if (Integer.parseInt(duration) < 200) {
				// Non-numeric text makes parseInt throw NumberFormatException, which leaves
				// execute before any message is sent.
				handler.sendError(getString(R.string.error_title), getString(R.string.error_duration_to_small));
			} else {
				// Format duration
				duration = String.format("%4s", duration).replace(" ", "0");
				
				// Send message to bluegate
				String message = "D=" + duration;
				// The value was left-padded with zeros to 4 digits, e.g. "250" becomes "0250" and
				// the message "D=0250"; values of five or more digits are sent in full.
				commandService.sendMessage(message, new DefaultAnswerValidator(commandService), BuildSettings.getCurrent().configureImpulseDurationRequireAdminPin);
	        	handler.sendInfo(getString(R.string.success_dialog_title), getString(R.string.success_duration_changed));
			}
		}
    };
    
	/**
	 * Command for setting the receiver name
	 */
	private class SetNameCommand implements BluegateSPPService.ICommand {
		/**
		 * Executes the command
		 */
		public void execute(BluegateSPPService commandService) throws Exception {
			// The name is sent as typed with no length or empty check, so an empty field sends
			// "N=".
			String message = "N=" + editTextName.getText().toString();
			commandService.sendMessage(message, new RebootDeviceAnswerValidator(commandService), BuildSettings.getCurrent().configureNameRequireAdminPin);
        	handler.sendInfo(getString(R.string.success_dialog_title), getString(R.string.success_name_changed));
		}
    };

}
