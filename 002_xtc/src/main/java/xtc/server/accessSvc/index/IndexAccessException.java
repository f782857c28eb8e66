package xtc.server.accessSvc.index;

import xtc.server.util.ServerException;

/**
 * 
 * ServerException thrown by the Index Service
 * 
 */
public class IndexAccessException extends ServerException
{
	// creation
	/**
	 * Constructor for new exception
	 * 
	 * @param code Error code
	 * @param msg Template for exception message 
	 * @param args Arguments for template 
	 */
	public IndexAccessException(int code, String msg, Object... args)
	{
		// Passes the error code, message template and its arguments unchanged to ServerException.
		super(code, msg, args);
	}
	
	/**
	 * Constructor for new exception
	 * 
	 * @param msg Template for exception message 
	 * @param args Arguments for template 
	 */
	public IndexAccessException(String msg, Object... args)
	{
		super(msg, args);
	}
	
	/**
	 * Constructor for new exception, possibly wrapping a non
	 * ServerException
	 * 
	 * @param cause The (possible) wrapped exception
	 * @param code Error code
	 */
	public IndexAccessException(Throwable cause, int code)
	{
		// The ServerException constructor receives the code first and the cause second, the
		// reverse of this constructor's parameter order.
		super(code, cause);
	}
	
	/**
	 * Constructor for new exception, possibly wrapping a non
	 * ServerException.
	 * 
	 * @param cause The (possible) wrapped exception
	 * @param msg Template for exception message 
	 * @param args Arguments for template 
	 */
	public IndexAccessException(Throwable cause, String msg, 
			Object... args)
	{
		// Wraps cause with a formatted message and no explicit error code.
		super(cause, msg, args);
	}
}
