/*
 * Checked exception for block-file and flash-chip failures, built from either a message or a
 * cause.
 */
package xtc.server.store;

public class FileException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public FileException( Throwable cause )
	{
		super( cause );
	}
	
	public FileException( String message )
	{
		super( message );
	}
}
