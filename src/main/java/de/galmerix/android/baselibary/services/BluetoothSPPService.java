/*
 * Manages one outgoing RFCOMM socket to a Bluetooth device and byte-level I/O on it. connect
 * creates and opens the socket, and connected takes its streams and sets state to CONNECTED. stop
 * closes streams and socket and resets state to NONE. write and read act only while CONNECTED.
 * Each runs its blocking stream call on a separate thread and gives up after one second with a
 * timeout exception. The state field is shared with BluegateSPPService, which checks it after
 * connecting.
 */
package de.galmerix.android.baselibary.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import de.galmerix.android.baselibary.handler.DefaultHandler;
import de.galmerix.android.baselibary.settings.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothSPPService extends BluetoothService 
{
	public static final int STATE_NONE = 0;       // we're doing nothing
	public static final int STATE_CONNECTING = 1; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 2;  // now connected to a remote device
	
	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord for every connection.
	 */
	public static final UUID MY_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
	
	private BluetoothSocket bluetoothSocket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private BluetoothDevice bluetoothDevice;
	
	/**
	 * One of the STATE_ constants; as an int field it starts at 0, STATE_NONE.
	 */
	protected int state;
	
	protected BluetoothSPPService( Settings settings, DefaultHandler handler ) 
	{
		super( settings, handler );
		TAG = "BluetoothSPPService";
	}
	
	public synchronized static BluetoothSPPService getInstance( Settings settings, DefaultHandler handler )
	{
		return new BluetoothSPPService( settings, handler );
	}
	
	public void connect( BluetoothDevice device ) 
	{       	
		bluetoothDevice = device;
		
	    // A call while an attempt is already running only replaces bluetoothDevice and returns
	    // without connecting.
	    if ( state != STATE_CONNECTING ) 
	    {
	    	// A connection still open is closed before the new socket takes its place
	    	if( state == STATE_CONNECTED )
	    		stop();
	    	state = STATE_CONNECTING;
	    	
	        try 
	        {
	        	bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord( MY_UUID );
	        	// An active device scan slows down connecting, so discovery is stopped first.
	        	bluetoothAdapter.cancelDiscovery();
	        	// Blocks until the socket is up or fails; on IOException, stop leaves state at
	        	// NONE, which callers check.
	        	bluetoothSocket.connect();
	        } 
	        catch ( IOException e) 
	        {
	        	stop();
	            return;
	        }
	                
	        connected( bluetoothSocket, bluetoothDevice );
	    }
    }
	
	/**
	 * If a stream cannot be obtained its field becomes null and only a debug message is sent;
	 * state becomes CONNECTED either way.
	 */
	public synchronized void connected( BluetoothSocket socket, BluetoothDevice device ) 
	{
		String debugMethodName = "connected";
		OutputStream tmpOut = null;
		InputStream tmpIn = null;
	    
		// Get the BluetoothSocket input and output streams
	    try 
	    {
	        tmpOut = socket.getOutputStream();
		} 
	    catch ( IOException e ) 
	    {
	    	handler.sendDebug( TAG, debugMethodName,"out stream not created" );		
		}
	    
	    try 
	    {
	        tmpIn = socket.getInputStream();
		} 
	    catch ( IOException e ) 
	    {
	    	handler.sendDebug( TAG, debugMethodName,"in stream not created" );		
		}
	    
	    outputStream = tmpOut;
	    inputStream = tmpIn;

	    state = STATE_CONNECTED;
	}
	
	/**
	 * Closes each resource that is set, sending one debug message per failed close, then sets
	 * state to NONE; the fields keep their references.
	 */
	public synchronized void stop() 
	{
		String debugMethodName = "stop";		
		
		if( outputStream != null )
		{
			try 
			{
				outputStream.close();
			} 
			catch( IOException e ) 
			{
				handler.sendDebug( TAG, debugMethodName, "close() of outStream failed" );
			}
		}
	     
	    if( inputStream != null )
		{
		    try 
		    {
		    	inputStream.close();
			} 
		    catch( IOException e ) 
		    {
		    	handler.sendDebug( TAG, debugMethodName, "close() of inStream failed" );
			}
		}
	    	    
	    if ( bluetoothSocket != null ) 
	    {
	        try 
	        {
	        	bluetoothSocket.close();
	        } 
	        catch ( IOException e) 
	        {
	        	handler.sendDebug( TAG, debugMethodName, "close() of connect socket failed" );
	        }
	    }
	    
	    state = STATE_NONE;
	}	
	
	public void write( String out ) throws Exception 
	{
		// Each character becomes one byte; characters outside ASCII become the charset's
		// replacement byte.
		write( out.getBytes( "US-ASCII" ) );
	}

	public void write( byte[] out ) throws Exception 
	{
		// When not connected the call does nothing and throws nothing.
		if( state == STATE_CONNECTED )
		{		 	
			try
			{
		        final ExecutorService executorService = Executors.newSingleThreadExecutor(); 
		        final Future<Void> future = executorService.submit( new WriteToOutputStreamTask( outputStream, out ) );
		        // The thread ends once the task has, also after a timeout, when stop closes the stream
		        executorService.shutdown();

		        // Waits at most 1000 ms; a timeout becomes WriteTimeoutException, while a failure
		        // inside the task arrives as ExecutionException and propagates as is.
		        future.get( 1000L, TimeUnit.MILLISECONDS );
		        String stringSent = new String( out );
		        handler.sendDebug( TAG, "write", stringSent );
			}
			catch( TimeoutException toEx ) 
			{
				throw new WriteTimeoutException();
			}
		}
	}
	
	public String read() throws Exception
	{
		byte[] inBytes;
		// Returned unchanged, as an empty string, when not connected.
		String inString = "";
		
		if( state == STATE_CONNECTED )
		{					
			try
			{
		        ExecutorService executorService = Executors.newSingleThreadExecutor(); 
		        Future<byte[]> future = executorService.submit( new ReadInputStreamTask( inputStream ) );
		        // The thread ends once the task has, also after a timeout, when stop closes the stream
		        executorService.shutdown();

		        // Waits at most 1000 ms for the bytes from ReadInputStreamTask; a timeout becomes
		        // ReadTimeoutException.
		        inBytes = future.get( 1000L, TimeUnit.MILLISECONDS );
		        // Decoded with the platform default charset.
		        inString = new String( inBytes );		        
		        handler.sendDebug( TAG, "read", inString );
			}
			catch( TimeoutException toEx )
			{
				throw new ReadTimeoutException();
			}
		}
		
		return inString;
	}
}
