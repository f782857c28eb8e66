/*
 * Checked exception for store-level failures; the FTL wraps FileException causes in it.
 */
package xtc.server.store;

public class StoreException extends Exception
{
	private static final long serialVersionUID = 1L;

	public StoreException( Throwable cause )
	{
		super( cause );
	}
	
	public StoreException( String message )
	{
		super( message );
	}
}
