/*
 * Schedules, runs and cancels a delayed removal of the bonds of every receiver device stored in
 * Settings, with the same alarm-plus-flag pattern as the Bluetooth switch-off. Start sets an
 * RTC_WAKEUP alarm aimed at this receiver and marks the job pending, and Cancel removes both.
 * onReceive acts only while the flag is set. The unpairing itself is done by
 * BluetoothService.unpairAllDevices, which switches Bluetooth on for the work and back off if it
 * was off before.
 */
package de.galmerix.android.baselibary.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import de.galmerix.android.baselibary.handler.DefaultHandler;
import de.galmerix.android.baselibary.services.BluetoothService;
import de.galmerix.android.baselibary.settings.Settings;

public class UnpairDeviceReceiver extends BroadcastReceiver 
{
	public void onReceive( Context context, Intent intent ) 
	{  
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    	PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"");
        wakeLock.acquire();
        
        if( UnpairDeviceReceiver.IsPending( context ) )
        {
    		Settings settings = Settings.getCurrent( context );
    	    // A fresh handler on the receiver's context takes the debug messages BluetoothService
    	    // sends when an unpair step fails.
    	    DefaultHandler handler = new DefaultHandler( context );

    		BluetoothService bluetoothService = BluetoothService.getInstance( settings, handler );
    		
    		bluetoothService.unpairAllDevices();

        	// unpairAllDevices catches its own exceptions, so the flag is cleared even when
        	// removing a bond fails.
        	settings.setPendingUnpairDevices( false );        	
        }        	
  
    	wakeLock.release();  
	}

	public static boolean IsPending( Context context )
	{
		Settings settings = Settings.getCurrent( context );
        
		return settings.getPendingUnpairDevices();
	}

	public static void Start( Context context, long milliseconds )
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		Intent intent = new Intent( context, UnpairDeviceReceiver.class );
		PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, intent, 0 );        
		// The delay is added to System.currentTimeMillis(), e.g. 60000 ms fires one minute from
		// now; the pending flag is set only after the alarm is registered.
		alarmManager.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, pendingIntent );
	
		Settings.getCurrent( context ).setPendingUnpairDevices( true );
	}
	
	public static void Cancel( Context context )
	{
		Intent intent = new Intent( context, UnpairDeviceReceiver.class );
        // The intent matches the one built in Start (same component, request code 0), so cancel
        // removes that alarm.
        PendingIntent sender = PendingIntent.getBroadcast( context, 0, intent, 0 );
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel( sender );
	    
    	Settings settings = Settings.getCurrent( context ); 
    	settings.setPendingUnpairDevices( false );
	}
}
