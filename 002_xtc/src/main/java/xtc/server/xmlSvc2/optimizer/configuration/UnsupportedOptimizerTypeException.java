package xtc.server.xmlSvc2.optimizer.configuration;

/**
 * Model of an exception to indicate that
 * a requested feature is unsupported by the server.
 * It has nothing to do with Java's UnsupportedOperationException.
 *
 */
public class UnsupportedOptimizerTypeException extends Exception
{
	/**
	 * Declared by OptimizerConfig.getType. The class offers the four usual Exception constructors.
	 */
	public UnsupportedOptimizerTypeException()
	{
		super();
	}
	
	public UnsupportedOptimizerTypeException(String message)
	{
		super(message);
	}
	
	public UnsupportedOptimizerTypeException(Throwable cause)
	{
		super(cause);
	}
	
	public UnsupportedOptimizerTypeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
