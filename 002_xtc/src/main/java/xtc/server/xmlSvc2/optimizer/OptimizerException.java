package xtc.server.xmlSvc2.optimizer;

/**
 * Thrown if an error during the query optimization occurs.
 */
public class OptimizerException extends Exception
{
	/**
	 * Constructors mirror those of Exception, so a cause can be chained or a message given.
	 */
	public OptimizerException(String message){super(message);}
	public OptimizerException(){}
	public OptimizerException (Throwable cause){super(cause);}
	public OptimizerException (String message, Throwable cause){super(message, cause);}
}
