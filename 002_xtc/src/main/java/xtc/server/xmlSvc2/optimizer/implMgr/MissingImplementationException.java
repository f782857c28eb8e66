package xtc.server.xmlSvc2.optimizer.implMgr;

/**
 * To be thrown if the ImplementationManager cannot find an implementation for a
 * plan
 * 
 */
public class MissingImplementationException extends Exception {
	/**
	 * Thrown when the ImplementationManager cannot map a plan to any physical operator.
	 */
	public MissingImplementationException() {
		super();
	}

	public MissingImplementationException(String message) {
		super(message);

	}

	public MissingImplementationException(Throwable cause) {
		super(cause);

	}

	public MissingImplementationException(String message, Throwable cause) {
		super(message, cause);
	}
}
