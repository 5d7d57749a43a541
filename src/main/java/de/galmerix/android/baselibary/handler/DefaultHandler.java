/*
 * Carries status, error, debug and progress events from worker threads to the UI through Android's
 * message queue. The send methods pack strings into a Bundle under the VAL_ keys and post a
 * Message with a MESSAGE_ code. handleMessage then shows errors and info in an alert dialog and
 * writes debug entries to logcat in debug builds. It also turns begin/end command pairs into one
 * shared progress dialog. Subclasses such as WidgetHandler override handleMessage and the
 * protected display methods to present the same events differently.
 */
package de.galmerix.android.baselibary.handler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import de.galmerix.android.baselibary.R;
import de.galmerix.android.baselibary.settings.BuildSettings;

public class DefaultHandler extends Handler
{
	public static final int MESSAGE_INFO = 1;
	public static final int MESSAGE_DEBUG = 2;
	public static final int MESSAGE_ERROR = 3;
	public static final int MESSAGE_BEGIN_COMMAND = 4;
	public static final int MESSAGE_END_COMMAND = 5;
	
	public static final String VAL_TITLE = "title";
	public static final String VAL_TEXT = "text";
	public static final String VAL_TAG = "tag";
	public static final String VAL_METHOD = "method";
	public static final String VAL_MESSAGE = "message";
	
	/**
	 * Created at the first begin-command message and dismissed when the count of running commands
	 * falls back to zero.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Number of begun commands not yet ended; only touched from handleMessage, so always on the
	 * handler's thread.
	 */
	private int commandsInProgress = 0;
	
	/**
	 * Used for dialogs, toasts and string resources, and by BluetoothService.pairDevice to
	 * schedule the Bluetooth switch-off alarm.
	 */
	public Context context;
	
	public DefaultHandler( Context context )
	{
		// The no-argument Handler constructor binds to the Looper of the creating thread, so
		// messages are handled on that thread; creating it on a thread without a Looper throws.
		super();
		this.context = context;
	}
	
	@Override
	public void handleMessage( Message message ) 
	{
        // Errors and info are shown the same way here; message codes not listed are ignored.
        switch (message.what) 
        {
            case MESSAGE_ERROR:
            	showAlertDialog( message.getData().getString( VAL_TITLE ), message.getData().getString( VAL_TEXT ) );
            	
            	break;

            case MESSAGE_INFO:
            	showAlertDialog( message.getData().getString( VAL_TITLE ), message.getData().getString( VAL_TEXT ) );
            	
            	break;
            	
            case MESSAGE_DEBUG:	            			
            	// Debug messages are dropped unless BuildSettings marks a debug build; the log
            	// line is "method: message", e.g. "sendMessage: enter" under the tag
            	// BluegateSPPService.
            	if( BuildSettings.getCurrent().isDebug )
            	{
            		String text = message.getData().getString( VAL_METHOD ) + ": " + message.getData().getString( VAL_MESSAGE );
            		writeDebugLog( message.getData().getString( VAL_TAG ), text );
            	}
            	
            	break;
            	
            case MESSAGE_BEGIN_COMMAND:
            	// The counter inside showProgressDialog lets nested commands share one dialog.
            	showProgressDialog( context.getString( R.string.in_progress ) );
            	break;
            	
            case MESSAGE_END_COMMAND:
            	hideProgressDialog();
            	break;
        }
    }
	
	protected void writeDebugLog( String tag, String text )
	{    		
		Log.d( tag, text );
	}
	
	protected void showToast( final String text )
	{
		Toast.makeText( context, text, Toast.LENGTH_SHORT ).show();    		
	}
	
	protected void showAlertDialog( String title, String text )
	{
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle( title );

		alertDialog.setMessage( text );
		alertDialog.setButton( "OK", new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		});
			
		alertDialog.show();
	}
	
	/**
	 * A dialog already shown stays for the commands that begin while it is shown, and
	 * hideProgressDialog dismisses it when the last of them ends.
	 */
	protected void showProgressDialog( String text )
	{		
		// Post-increment: the dialog is built only when the count was 0 before this call, e.g. two
		// begins leave the count at 2 with one dialog.
		if( commandsInProgress++ > 0 )
			return;
		
		progressDialog = new ProgressDialog( context );
		progressDialog.setMessage( text );
		progressDialog.setIndeterminate( true );
		// Touching outside does not close it, so it stays until the matching end message.
		progressDialog.setCanceledOnTouchOutside( false );

		progressDialog.show();
	}
	
	protected void hideProgressDialog()
	{		
		// Pre-decrement: with two commands running, the first end leaves 1 and the dialog stays;
		// the second brings it to 0 and dismisses it.
		if( --commandsInProgress == 0 )
			progressDialog.dismiss();
	}
	
	public void sendInfo( String title, String text )
	{
		// obtainMessage takes a Message from the pool already targeted at this handler, so
		// sendMessage queues it for handleMessage.
		Message message = this.obtainMessage( DefaultHandler.MESSAGE_INFO );
    	Bundle bundle = new Bundle();
    	
    	bundle.putString( DefaultHandler.VAL_TITLE, title );
    	bundle.putString( DefaultHandler.VAL_TEXT, text );
    	
    	message.setData(bundle);
    	
		this.sendMessage( message );
	}	
	
	public void sendError( String title, String text )
	{
		// Title and text are read back in handleMessage under VAL_TITLE and VAL_TEXT.
		Message message = this.obtainMessage( DefaultHandler.MESSAGE_ERROR );
    	Bundle bundle = new Bundle();
    	
    	bundle.putString( DefaultHandler.VAL_TITLE, title );
    	bundle.putString( DefaultHandler.VAL_TEXT, text );
    	
    	message.setData(bundle);
    	
		this.sendMessage(message);
	}	
	
	public void sendDebug( String tag, String method, String message )
	{		
		Message m = this.obtainMessage( DefaultHandler.MESSAGE_DEBUG );
    	Bundle bundle = new Bundle();
    	
    	bundle.putString( DefaultHandler.VAL_TAG, tag );
    	bundle.putString( DefaultHandler.VAL_METHOD, method );
    	bundle.putString( DefaultHandler.VAL_MESSAGE, message ); 
    	
    	m.setData( bundle );
    	
		this.sendMessage( m );
	}
	
	/**
	 * Each fixed error uses the error_title string as title and its own string resource as text,
	 * and goes through sendError and so MESSAGE_ERROR.
	 */
	public void sendErrorInvalidDevice(){
		sendError( context.getString( R.string.error_title ), context.getString( R.string.error_invalid_device ) );
	}
	
	public void sendErrorNotConnected(){
		sendError( context.getString( R.string.error_title ), context.getString( R.string.error_not_connected ) );
	}
	
	public void sendErrorUnexpectedAnswer(){
		sendError( context.getString( R.string.error_title ), context.getString( R.string.error_command_not_accepted ) );	
	}
	
	public void sendErrorReadTimeout(){
		sendError( context.getString( R.string.error_title ), context.getString( R.string.error_device_not_responding ) );	
	}
	
	public void sendErrorWriteTimeout(){
		sendError( context.getString( R.string.error_title ), context.getString( R.string.error_send_command_timeout ) );	
	}
	
	public void sendErrorUnknown(){	
		sendError( context.getString( R.string.error_title ), context.getString( R.string.error_unknown ) );
	}	
	
	public void sendErrorLiteVersionExpired(){	
		sendError( context.getString( R.string.error_title ), context.getString( R.string.error_lite_version_expired ) );
	}	
	
	public void sendBeginCommand(){
		// Only the what code matters; the Bundle stays empty. Each call must be balanced by one
		// sendEndCommand, since the progress counter relies on it.
		Message m = this.obtainMessage( DefaultHandler.MESSAGE_BEGIN_COMMAND );
    	Bundle bundle = new Bundle();
    	
    	m.setData( bundle );
    	
		this.sendMessage( m );
	}
	
	public void sendEndCommand(){
		Message m = this.obtainMessage( DefaultHandler.MESSAGE_END_COMMAND );
    	Bundle bundle = new Bundle();
    	
    	m.setData( bundle );
    	
		this.sendMessage( m );
	}
	
	public void sendErrorBluetoothNotSupported() {
		sendError( context.getString( R.string.error_title ), context.getString( R.string.error_bluetooth_not_supported ) );
	}
}
