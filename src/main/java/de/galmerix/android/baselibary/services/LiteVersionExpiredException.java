/*
 * Raised once the stored impulse count reaches the build's maxImpulses; the command thread shows
 * the lite-version-expired error.
 */
package de.galmerix.android.baselibary.services;

public class LiteVersionExpiredException extends Exception
{
	public LiteVersionExpiredException()
	{
		super();
	}
	
	public LiteVersionExpiredException(String message)
	{
		super( message );
	}
}
