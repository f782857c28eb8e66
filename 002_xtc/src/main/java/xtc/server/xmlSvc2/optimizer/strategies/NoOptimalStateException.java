/*
 * Checked exception with no state of its own, offering the empty, message, cause and
 * message-with-cause constructors.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

public class NoOptimalStateException extends Exception {
	public NoOptimalStateException() {
	}

	public NoOptimalStateException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoOptimalStateException(String message) {
		super(message);
	}

	public NoOptimalStateException(Throwable cause) {
		super(cause);
	}
}
