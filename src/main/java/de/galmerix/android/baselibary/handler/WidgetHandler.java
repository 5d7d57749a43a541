/*
 * Presents DefaultHandler events without dialogs. Errors and info become a short toast "title:
 * text". Begin and end command messages are ignored, so no progress dialog appears. Anything else,
 * which leaves the debug messages, falls through to DefaultHandler.
 */
package de.galmerix.android.baselibary.handler;

import android.content.Context;
import android.os.Message;

public class WidgetHandler extends DefaultHandler
{	
	public WidgetHandler( Context context )
	{
		super( context );
	}
	
	public void handleMessage( Message message ) 
	{
        switch (message.what) 
        {
            case MESSAGE_ERROR:
            	// E.g. title "Error" and text "Timeout" become the toast "Error: Timeout".
            	String title = message.getData().getString( VAL_TITLE ) + ": " + message.getData().getString( VAL_TEXT );
            	
            	showToast( title );
            	
            	break;
            	
            case MESSAGE_INFO:            					
            	String infoTitle = message.getData().getString( VAL_TITLE ) + ": " + message.getData().getString( VAL_TEXT );
            	
            	showToast( infoTitle );
            	
            	break;
            	
            // Swallowing these keeps DefaultHandler's progress counter and dialog untouched.
            case MESSAGE_BEGIN_COMMAND:
            	break;
            	
            case MESSAGE_END_COMMAND:
            	break;
            	
            default:
            	super.handleMessage( message );
            	break;
        }        	        	        	        	        
    }
}
