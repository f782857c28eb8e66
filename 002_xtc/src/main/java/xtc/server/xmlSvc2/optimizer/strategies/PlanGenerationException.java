/*
 * Checked exception with no state of its own, offering the empty, message-with-cause, message and
 * cause constructors.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

public class PlanGenerationException extends Exception {
	
	public PlanGenerationException() {
	}
	public PlanGenerationException(String msg, Throwable cause) {
		super(msg,cause);
	}

	public PlanGenerationException(String msg) {
		super(msg);
	}

	public PlanGenerationException(Throwable cause) {
		super(cause);
	}

}
