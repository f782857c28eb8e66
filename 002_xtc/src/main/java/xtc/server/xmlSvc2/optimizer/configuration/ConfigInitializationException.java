package xtc.server.xmlSvc2.optimizer.configuration;

/**
 * Model of an exception to indicate that a parsing error occured
 * while initializing {@link OptimizerConfigurations}.
 *
 */
@SuppressWarnings("serial")
public final class ConfigInitializationException extends Exception 
{
	/**
	 * The constructors are package-private, so only code in this package can raise this exception.
	 */
	ConfigInitializationException(){};
	ConfigInitializationException(String message)
	{
		super(message);
	}

}
