/*
 * Sends text commands to a receiver device over a Bluetooth serial socket, opening one connection
 * per message. sendMessage resolves the device from the receiver's settings, optionally prefixes
 * the admin PIN and switches Bluetooth on. It then connects, waits the configured initialize time,
 * writes the message with a carriage return and optionally checks the answer through an
 * IAnswerValidator. Last it waits the cool-down time and closes the socket. executeCommand runs an
 * ICommand on its own thread, wrapping it in begin/end command messages and mapping each exception
 * type to a handler error.
 */
package de.galmerix.android.baselibary.services;

import android.bluetooth.BluetoothDevice;

import de.galmerix.android.baselibary.handler.DefaultHandler;
import de.galmerix.android.baselibary.settings.BuildSettings;
import de.galmerix.android.baselibary.settings.ReceiverSettings;
import de.galmerix.android.baselibary.settings.Settings;

import java.io.UnsupportedEncodingException;

public class BluegateSPPService extends BluetoothSPPService
{	
	protected BluegateSPPService( Settings settings, DefaultHandler handler ) 
	{
		super( settings, handler );
		TAG = "BluegateSPPService";
	}

	/**
	 * Returns a new service on every call, so socket and state belong to that instance.
	 */
	public static synchronized BluegateSPPService getInstance( Settings settings, DefaultHandler handler )
	{
		return new BluegateSPPService( settings, handler );
	}
	
	public void sendMessageFromWidget( String message, IAnswerValidator answerValidator, boolean isAdmin  ) throws Exception
	{
		sendMessage( settings.getCurrentWidgetReceiverSettings(), message, answerValidator, isAdmin );
	}
	
	public void sendMessage( String message, IAnswerValidator answerValidator, boolean isAdmin  ) throws Exception
	{		
		sendMessage( settings.getCurrentReceiverSettings(), message, answerValidator, isAdmin );
	}
	
	public void sendMessage( ReceiverSettings receiverSettings, String message, IAnswerValidator answerValidator, boolean isAdmin ) throws Exception
	{
		if( isAdmin )
		{
			if( receiverSettings == null )
				throw new InvalidDeviceException();					
			else
			{
				String adminPin = String.format( "%8s", receiverSettings.AdminPin ).replace(' ', '0');
				message = adminPin + "#" + message;
			}
		}

		sendMessageInternal( receiverSettings, message, answerValidator );
	}
	
	/**
	 * Synchronized on the service, so two commands on the same instance send one after the other
	 * instead of sharing the socket.
	 */
	private synchronized void sendMessageInternal( ReceiverSettings receiverSettings, String message, IAnswerValidator answerValidator) throws Exception
	{
		String debugMethodName = "sendMessage";
		handler.sendDebug( TAG, debugMethodName, "enter" );	
		
		BluetoothDevice bluetoothDevice = null;
		
		try
		{
			// Any failure resolving the device is reported as InvalidDeviceException, as is a null
			// result below.
			bluetoothDevice = settings.getRemoteDevice( receiverSettings );
		}
		catch( Exception ex )
		{
			throw new InvalidDeviceException();
		}	
				
		if( bluetoothDevice == null )
			throw new InvalidDeviceException();
		
		// Switches the adapter on and polls up to 10 s (100 × 100 ms) without recording its
		// earlier state.
		enableBluetooth( true, false );
		
		connect( bluetoothDevice );      
		
		handler.sendDebug( TAG, debugMethodName, "wait to initialize the connection" );	
        // connect returns with state NONE when the socket could not connect; this pause lets the
        // remote side settle before the state check and first write.
        Thread.sleep( settings.getInitializeTime() );         
        
        if( state != STATE_CONNECTED )
		{
			stop();			
			throw new NotConnectedException();
		}
		
		handler.sendDebug( TAG, debugMethodName, "connection ok" );	
		
		if( message.length() > 0)	// an empty message only opens the connection
		{
			message += "\r";				
			write( message );		
		}				
		  
		// The validator sees the message with its trailing carriage return, e.g. "I\r", so an echo
		// check needs the answer to start with that too.
		if( BuildSettings.getCurrent().validateCommands )
			if( !answerValidator.validate( message ) )
			{
				stop();
				throw new UnexpectedAnswerException();
			}     
		  
		handler.sendDebug( TAG, debugMethodName, "wait to 'cool down'" );
		Thread.sleep( settings.getCoolDownTime() );
		
		handler.sendDebug( TAG, debugMethodName, "close connection" );	
	    stop();	
	}
		
	public void executeCommand( ICommand command )
	{
		// Returns at once; results reach the caller only through handler messages.
		CommandRunner commandRunner = new CommandRunner( command );
		commandRunner.start();
	}
	
	private class CommandRunner extends Thread
	{
		private ICommand command;
		
		public CommandRunner( ICommand command )
		{
			this.command = command;
		}

		public void run() 
		{
			try 
			{
				// Begin goes out before execute and end in finally, so every begun command is
				// ended even on error, keeping the handler's counter balanced.
				handler.sendBeginCommand();
				
				command.execute( BluegateSPPService.this );
			} 
			catch ( InvalidDeviceException e ) 
			{
				handler.sendErrorInvalidDevice();
			}
			catch( NotConnectedException e ) 
			{
				handler.sendErrorNotConnected();
			} 
			catch( LiteVersionExpiredException e ) 
			{
				handler.sendErrorLiteVersionExpired();
			} 
			catch( WriteTimeoutException e ) 
			{
				handler.sendErrorWriteTimeout();
			} 
			catch( UnexpectedAnswerException e ) 
			{
				handler.sendErrorUnexpectedAnswer();
			} 
			catch( ReadTimeoutException e ) 
			{
				handler.sendErrorReadTimeout();
			} 
			catch (InterruptedException e) 
			{
				handler.sendErrorUnknown();
			}
			catch (UnsupportedEncodingException e) 
			{
				handler.sendErrorUnknown();
			} catch (Exception e) {
				handler.sendErrorUnknown();
			} finally {
				// Closes the socket also when an exception left it open between connect and the
				// stop calls in sendMessageInternal.
				BluegateSPPService.this.stop();
				handler.sendEndCommand();
			}
		}
	}
	
	public interface IAnswerValidator
	{
		/**
		 * Returning false makes the send fail with UnexpectedAnswerException; it is called only
		 * when BuildSettings enables command validation.
		 */
		boolean validate( String sendMessage ) throws Exception;
	}
	
	public interface ICommand
	{
		/**
		 * Runs on the command thread with this service; any exception it throws becomes a handler
		 * error message.
		 */
		void execute( BluegateSPPService bluegateSPPService ) throws Exception;
	}
}
