/*
 * Raised when a receiver's device cannot be resolved; the command thread reports it as the
 * invalid-device error.
 */
package de.galmerix.android.baselibary.services;

public class InvalidDeviceException extends Exception
{
	public InvalidDeviceException()
	{
		super();
	}
	
	public InvalidDeviceException(String message)
	{
		super( message );
	}
}
