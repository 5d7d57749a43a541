/*
 * Drives a home-screen widget whose one button sends an impulse to the receiver over the shared
 * BluegateSPPService. onUpdate binds every widget instance's button to a broadcast with action
 * "impulse" aimed back at this provider. onReceive catches it, fetches Settings and the service
 * with a WidgetHandler for feedback, runs sendImpulse and then refreshes all instances.
 * sendImpulse cancels the pending unpair alarm before sending and afterwards re-arms it, and the
 * Bluetooth-off alarm when needed, even if the send fails.
 */
package de.galmerix.android.baselibary;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.galmerix.android.baselibary.broadcast.DisableBluetoothReceiver;
import de.galmerix.android.baselibary.broadcast.UnpairDeviceReceiver;
import de.galmerix.android.baselibary.handler.DefaultHandler;
import de.galmerix.android.baselibary.handler.WidgetHandler;
import de.galmerix.android.baselibary.services.BaseSendImpulseCommand;
import de.galmerix.android.baselibary.services.BluegateSPPService;
import de.galmerix.android.baselibary.settings.Settings;

public class SmallWidgetProvider extends AppWidgetProvider {
	
	private BluegateSPPService sppService = null;
	private Settings settings = null;
	private DefaultHandler handler = null;
	
	@Override 
	  public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.settings = Settings.getCurrent(context);
		
		// Update each widget
		for (int widgetId : appWidgetIds) {
			// Get the layout for the App Widget
		    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.small_widget_layout);
			
		    // Attach event handlers
		    Intent intentImpulse = new Intent(context, SmallWidgetProvider.class);
		    intentImpulse.setAction("impulse");
		    // Request code 0 and the same intent for every instance give all buttons one shared
		    // PendingIntent, so the broadcast carries no widget id.
		    PendingIntent pendingIntentImpulse = PendingIntent.getBroadcast(context, 0, intentImpulse, 0);
		    remoteViews.setOnClickPendingIntent(R.id.widget_button_impulse, pendingIntentImpulse);
		    
			// Tell the AppWidgetManager to perform an update on the app widget
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		// super.onReceive dispatches the standard widget broadcasts, such as updates, to onUpdate;
		// the custom "impulse" action is handled below.
		super.onReceive(context, intent);
		
		this.settings = Settings.getCurrent(context);
		
		// get an instance of the sppService
		this.handler = new WidgetHandler(context);
    	this.sppService = BluegateSPPService.getInstance(this.settings, handler);
    	
    	
	    String action = intent.getAction();
	    if (action.equals("impulse")) {
	    	sendImpulse(context);
	    }
	    
	    // Every broadcast, impulse or not, ends with a refresh of all instances, which re-runs
	    // onUpdate and rebinds the buttons.
	    updateWidgets(context);
    }

	/**
	 * Updates the widget
	 */
	private void updateWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    ComponentName thisAppWidget = new ComponentName(context.getPackageName(), SmallWidgetProvider.class.getName());
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

	    onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
     * Send an impulse
     */
    private synchronized void sendImpulse(Context context) {
    	
    	// Make sure that no pending actions occur
    	UnpairDeviceReceiver.Cancel(context);
    	
    	// Execute command with exception handler
		Boolean hasToDisableBluetooth = false;
		// Example: if the Bluetooth-off alarm from an earlier press is still pending, it is
		// cancelled here and started again after the send, so the countdown restarts from the
		// latest press. If none is pending, one is armed only when the reset option is on and the
		// adapter is off right now.
		if (DisableBluetoothReceiver.IsPending(context)) {
			// Already scheduled -> dont register another one
			hasToDisableBluetooth = true;
			// Cancel pending Alarm
			DisableBluetoothReceiver.Cancel(context);
		} else if (this.settings.getResetBluetoothState() && !this.settings.getAdapter().isEnabled()) {
			// Not yet scheduled and Bluetooth was disabled at the beginning -> disable it
			hasToDisableBluetooth = true;
		}

		// The finally block re-arms the alarms even when executeCommand throws, so a failed send
		// ends with the same follow-up as a good one.
		try {
			// Start impulse 
			sppService.executeCommand(new SendImpulseCommand(this.settings, context));
		} finally {
			// reschedule the deletion of this device
			if (this.settings.getAllwaysAskForPin()) {
				// The unpair alarm cancelled at the start is re-armed only when always-ask-for-pin
				// is on; otherwise it stays cancelled.
				UnpairDeviceReceiver.Start(context, 30000L);
			}
			// reschedule Bluetooth off
			if (hasToDisableBluetooth) {
				DisableBluetoothReceiver.Start(context, 30000L);
			}
		}
    }
	
	/**
	 * Command for sending the impulse
	 */
	private class SendImpulseCommand extends BaseSendImpulseCommand {
		
		private Context context;
		
		public SendImpulseCommand(Settings settings, Context context) {
			// The widget sends with the widget receiver settings, not the ones used by the
			// settings screen.
			super(settings, settings.getCurrentWidgetReceiverSettings());
			this.context = context;
		}
		
		/**
		 * Executes the command
		 */
		@Override
		public void execute(BluegateSPPService commandService) throws Exception {
			// The success info and the widget refresh follow only when the base send returns
			// without throwing.
			super.execute(commandService);
			// Show success message
        	handler.sendInfo(context.getString(R.string.success_dialog_title), context.getString(R.string.success_send_impulse));
        	// Update the widget
        	updateWidgets(context);
		}
    };
}
