/*
 * Checked exception the factory throws when the configured type cannot be mapped to a strategy,
 * optionally carrying the cause.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

public class SearchStrategyInstantiationException extends Exception {

	public SearchStrategyInstantiationException() {
		super();
	}

	public SearchStrategyInstantiationException(String msg, Throwable cause) {
		super(msg,cause);
	}

	public SearchStrategyInstantiationException(String msg) {
		super(msg);
	}

	public SearchStrategyInstantiationException(Throwable cause) {
		super(cause);
	}

}
