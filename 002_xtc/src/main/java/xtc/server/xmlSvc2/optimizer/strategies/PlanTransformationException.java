/*
 * Checked exception with no state of its own, offering the empty, message, cause and
 * message-with-cause constructors of Exception.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

public class PlanTransformationException extends Exception {

	public PlanTransformationException() { }

	public PlanTransformationException(String msg) {
		super(msg);
	}

	public PlanTransformationException(Throwable cause) {
		super(cause);
	}

	public PlanTransformationException(String msg, Throwable cause) {
		super(msg,cause);
	}
}
