package de.galmerix.android.baselibary.services;

import de.galmerix.android.baselibary.settings.BuildSettings;
import de.galmerix.android.baselibary.settings.ReceiverSettings;
import de.galmerix.android.baselibary.settings.Settings;

import java.util.Date;

public class BaseSendImpulseCommand implements BluegateSPPService.ICommand
{
	protected Settings settings;
	private ReceiverSettings receiverSettings;
	
	public BaseSendImpulseCommand( Settings settings, ReceiverSettings receiverSettings )
	{
		this.settings = settings;
		this.receiverSettings = receiverSettings;
	}
	
	public void execute( BluegateSPPService bluegateSPPService ) throws Exception
	{
		int currentImpulseCount = settings.getImpulseCount();
		// A maxImpulses of 0 means no cap; with a cap of 10 the command is refused once the stored
		// count reaches 10, i.e. after ten sends.
		if( BuildSettings.getCurrent().maxImpulses != 0 && currentImpulseCount >= BuildSettings.getCurrent().maxImpulses )
			throw new LiteVersionExpiredException();
		
		bluegateSPPService.sendMessage( receiverSettings, "I", new DefaultAnswerValidator( bluegateSPPService ), false );
		
		// sendMessage throws on any failure, so the timestamp and count change only after a send
		// that went through.
		receiverSettings.LastImpulse = new Date();						
		settings.commitReceiverSettingsChanges();
		
		settings.setImpulseCount( currentImpulseCount + 1);
	}
}
