package xtc.server.xmlSvc2.optimizer.configuration;

/**
 * Model of an exception to indicate that a given transformer type is unknown.
 *
 */
public class UnsupportedTransformerTypeException extends Exception
{
	/**
	 * Declared by OptimizerConfig.getTransformerType for a transformer name it cannot map.
	 */
	public UnsupportedTransformerTypeException()
	{
		super();
	}
	
	public UnsupportedTransformerTypeException(String message)
	{
		super(message);
	}
	
	public UnsupportedTransformerTypeException(Throwable cause)
	{
		super(cause);
	}
	
	public UnsupportedTransformerTypeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
