package xtc.server.xmlSvc2.optimizer.estimator;

/**
 * Thrown when an estimation could not be calculated.
 * 
 */
public class EstimationException extends Exception {

	/**
	 * Signals that a cost or cardinality estimate could not be produced from the given inputs.
	 */
	public EstimationException() {
		super();
	}

	/**
	 * 
	 * @param message
	 * @param cause
	 */
	public EstimationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 
	 * @param message
	 */
	public EstimationException(String message) {
		super(message);
	}

	/**
	 * 
	 * @param cause
	 */
	public EstimationException(Throwable cause) {
		super(cause);
	}

}
