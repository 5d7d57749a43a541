/*
 * Controls the local Bluetooth adapter taken from Settings and creates or removes bonds with
 * remote devices. Enabling can optionally record whether the adapter was on before. Bonds are made
 * through createBond and removeBond, looked up by name through reflection. Each bond method turns
 * the adapter on for its work and back off afterwards if it was off before. After unpairing that
 * happens directly, and after pairing through a 30 s DisableBluetoothReceiver alarm. All instance
 * methods are synchronized, and errors are logged or sent as debug messages rather than thrown.
 */
package de.galmerix.android.baselibary.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import de.galmerix.android.baselibary.broadcast.DisableBluetoothReceiver;
import de.galmerix.android.baselibary.handler.DefaultHandler;
import de.galmerix.android.baselibary.settings.ReceiverSettings;
import de.galmerix.android.baselibary.settings.Settings;

import java.lang.reflect.Method;

public class BluetoothService 
{
	/**
	 * Static, so the TAG set in a subclass constructor applies to every instance of every class in
	 * this hierarchy.
	 */
	protected static String TAG = "BluetoothService";
	
	protected DefaultHandler handler;
	protected Settings settings = null;			
	protected BluetoothAdapter bluetoothAdapter;
	
	protected BluetoothService( Settings settings, DefaultHandler handler )
	{
		this.settings = settings;
		bluetoothAdapter = settings.getAdapter();
		this.handler = handler;					
	}
	
	public static synchronized BluetoothService getInstance( Settings settings, DefaultHandler handler )
	{
		return new BluetoothService( settings, handler );
	}
	
	/**
	 * saveBluetoothState stores in Settings whether the adapter was on before this call: false
	 * when this call switches it on, true when it already was.
	 */
	public synchronized void enableBluetooth( boolean waitFormReady, boolean saveBluetoothState ) 
	{	
		if( !settings.getAdapter().isEnabled() )
		{
			if( saveBluetoothState )
				settings.setOriginalBluetoothState( false );
  		  
			settings.getAdapter().enable();
			
			if( waitFormReady )
			{
				int count = 100;
				
				// poll up to 100 times, 100 ms apart, until the adapter is on
				while( !settings.getAdapter().isEnabled() && count > 0 )
				{						
					try 
					{
						Thread.sleep( 100);
						count--;
					} 
					catch (InterruptedException e) 
					{
						// An interrupt skips the decrement, so the loop keeps polling instead of
						// ending early.
						e.printStackTrace();
					}						
				}
			}
		}
		else if( saveBluetoothState )
			settings.setOriginalBluetoothState( true );
	}		
	
	public synchronized void pairDevice( BluetoothDevice bluetoothDevice ) 
	{   
		boolean disableBluetooth = false;
		
		try
		{
			// The earlier state is read before enableBluetooth can change it.
			if( !settings.getAdapter().isEnabled() )
				disableBluetooth = true;

			enableBluetooth( true, false );
			
			Method method = bluetoothDevice.getClass().getMethod( "createBond", (Class[])null );
			method.invoke( bluetoothDevice, (Object[])null );
						
			// Bonding goes on after createBond returns, so the adapter is switched off only later
			if( disableBluetooth )
				DisableBluetoothReceiver.Start( handler.context, 30000L );
			
		} 
        catch ( Exception ex )         	
        {
			Log.e( TAG, "pairDevice", ex );	
		}
	}
	
	public synchronized void unpairDevice( BluetoothDevice bluetoothDevice )
	{   
		String debugMethodName = "unpairDevice";
		boolean disableBluetooth = false;
		
		try
		{
			if( !settings.getAdapter().isEnabled() )
				disableBluetooth = true;
			
			enableBluetooth( true, false );
			
			unpairDeviceInternal( bluetoothDevice );
						
			// Unlike pairDevice, the adapter is switched off right after removeBond returns.
			if( disableBluetooth )
				settings.getAdapter().disable();
		} 
        catch ( Exception ex )         	
        {
        	handler.sendDebug( TAG, debugMethodName, ex.getMessage() );
		}		
	}
	
	public synchronized void unpairAllDevices()
	{   
		String debugMethodName = "unpairAllDevices";
		boolean disableBluetooth = false;
		
		try
		{
			if( !settings.getAdapter().isEnabled() )
				disableBluetooth = true;	
			
			enableBluetooth( true, false );
			
			// A failing removeBond is caught inside unpairDeviceInternal and the loop moves on,
			// but an exception from getRemoteDevice ends the loop and skips switching the adapter
			// back off.
			for( int i = 0; i < settings.getReceiverSettings().size(); i++ ) 
			{
				ReceiverSettings receiverSettings = settings.getReceiverSettings().get( i );			
				BluetoothDevice bluetoothDevice = settings.getRemoteDevice( receiverSettings );									
					
				unpairDeviceInternal( bluetoothDevice );
			}
			
			if( disableBluetooth )
				settings.getAdapter().disable();
		} 
        catch ( Exception ex )         	
        {
        	handler.sendDebug( TAG, debugMethodName, ex.getMessage() );
		}		
	}
	
	/**
	 * Any exception, including one from a null device, is only sent as a debug message.
	 */
	protected synchronized void unpairDeviceInternal( BluetoothDevice bluetoothDevice )
	{   
		String debugMethodName = "unpairDeviceInternal";
		
		try
		{
			Method method = bluetoothDevice.getClass().getMethod( "removeBond", (Class[])null );
			method.invoke( bluetoothDevice, (Object[])null );
		} 
        catch ( Exception ex )         	
        {
        	handler.sendDebug( TAG, debugMethodName, ex.getMessage() );
		}		
	}
}
