/*
 * Accepts a command when the device's reply, read one second after sending, starts with the exact
 * message sent, including its carriage return.
 */
package de.galmerix.android.baselibary.services;

public class DefaultAnswerValidator implements BluegateSPPService.IAnswerValidator
{
	private BluegateSPPService sppService;
	
	public DefaultAnswerValidator( BluegateSPPService sppService )
	{
		this.sppService = sppService;
	}
	
	public boolean validate( String sendMessage ) throws Exception
	{		
		Thread.sleep( 1000 );		
		String inString = sppService.read();
        		
		return inString.startsWith( sendMessage );
	}
}
