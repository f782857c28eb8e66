package xtc.server.xmlSvc2.optimizer;

/**
 * Thrown when a node of the search space of the optimizer could not be 
 * initialized correctly.
 */
public class NodeInitializationException extends Exception
{
	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public NodeInitializationException(){};
	public NodeInitializationException(String message, Throwable cause){super(message, cause);}
	public NodeInitializationException(String message){super(message);}
	public NodeInitializationException(Throwable cause){super(cause);}
}
