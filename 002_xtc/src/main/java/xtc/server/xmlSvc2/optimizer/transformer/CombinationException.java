/*
 * Checked exception that bottom-up expansion throws when it cannot work out how many child goal
 * states an operator combines.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

@SuppressWarnings("serial")
public class CombinationException extends Exception {

	public CombinationException() {
	}

	public CombinationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CombinationException(String message) {
		super(message);
	}

	public CombinationException(Throwable cause) {
		super(cause);
	}
}
