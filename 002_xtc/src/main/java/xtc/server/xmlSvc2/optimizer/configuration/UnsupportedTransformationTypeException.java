package xtc.server.xmlSvc2.optimizer.configuration;

/**
 * Model of an exception to indicate that
 * a requested feature is unsupported by the server.
 * It has nothing to do with Java's UnsupportedOperationException.
 *
 */
public class UnsupportedTransformationTypeException extends Exception
{
	/**
	 * This is a separate type from UnsupportedTransformerTypeException, which is the one
	 * OptimizerConfig.getTransformerType declares.
	 */
	public UnsupportedTransformationTypeException()
	{
		super();
	}
	
	public UnsupportedTransformationTypeException(String message)
	{
		super(message);
	}
	
	public UnsupportedTransformationTypeException(Throwable cause)
	{
		super(cause);
	}
	
	public UnsupportedTransformationTypeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
