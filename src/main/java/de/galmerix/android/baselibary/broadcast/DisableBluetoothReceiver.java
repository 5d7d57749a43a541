/*
 * Schedules, runs and cancels a delayed switch-off of the Bluetooth adapter. It uses an RTC_WAKEUP
 * alarm that broadcasts to this receiver, plus a pending flag kept in Settings. Start sets both
 * the alarm and the flag, and Cancel removes both. onReceive disables the adapter only while the
 * flag is still set, so a cancelled or already handled alarm does nothing.
 */
package de.galmerix.android.baselibary.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import de.galmerix.android.baselibary.settings.Settings;

public class DisableBluetoothReceiver extends BroadcastReceiver 
{
	public void onReceive( Context context, Intent intent ) 
	{  
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    	// A partial wake lock keeps the CPU running while the adapter is disabled and the flag is
    	// cleared; it is released at the end whether or not the flag was set.
    	PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"");
        wakeLock.acquire();
        
        if( DisableBluetoothReceiver.IsPending( context ) )
        {
    		Settings settings = Settings.getCurrent( context );
    	
    		settings.getAdapter().disable();
    		
        	settings.setPendingResetBluetoothState( false );        		
        }        	
  
    	wakeLock.release();  
	}
	
	public static boolean IsPending( Context context )
	{
		Settings settings = Settings.getCurrent( context );
        
		return settings.getPendingResetBluetoothState();
	}
	
	public static void Start( Context context, long milliseconds )
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, DisableBluetoothReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, intent, 0 );        
		// The trigger time is wall-clock now plus the delay, e.g. 30000 ms schedules the broadcast
		// 30 s from now and wakes the device if it is asleep.
		alarmManager.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, pendingIntent );
			
		Settings.getCurrent( context ).setPendingResetBluetoothState( true );
	}
	
	public static void Cancel( Context context )
	{
		Intent intent = new Intent( context, DisableBluetoothReceiver.class );
        // Same component and request code 0 as in Start, so getBroadcast yields a matching
        // PendingIntent and cancel removes the alarm set there.
        PendingIntent sender = PendingIntent.getBroadcast( context, 0, intent, 0 );
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel( sender );

    	Settings settings = Settings.getCurrent( context ); 
    	settings.setPendingResetBluetoothState( false );
	}
}
