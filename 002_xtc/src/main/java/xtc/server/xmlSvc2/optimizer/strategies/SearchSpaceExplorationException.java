/*
 * Checked exception the search strategies throw from search, wrapping visitor, cost and
 * initialization failures with a message and cause.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

public class SearchSpaceExplorationException extends Exception {

	public SearchSpaceExplorationException() { }

	public SearchSpaceExplorationException(String msg) {
		super(msg);		
	}

	public SearchSpaceExplorationException(Throwable cause) {
		super(cause);
	}

	public SearchSpaceExplorationException(String msg, Throwable cause) {
		super(msg,cause);
	}
}
