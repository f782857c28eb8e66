/*
 * Runs the first argument as an XQuery on the current connection and returns the result as string
 * output. Any further arguments are ignored.
 */
package xtc.clp2.command.standard;

import xtc.clp2.command.AbstractCommand;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Executes XQuery.
 * 
 */
public final class XQuery extends AbstractCommand {

	/** Class data */
	public static final String[] NAMES = { "XQuery", "Query" };
	private static final String USAGE = XQuery.NAMES[0] + " <QUERY>";
	private static final String INFO = "Executes the given query";
	private static final String HELP = "Example: XQuery doc('sample.xml')//book'";

	/**
	 * Query command.
	 */
	public XQuery() {
		super(NAMES, USAGE, INFO, null);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection connection,
			final String... args) throws XTCexception {
		XTCxqueryResult result = null;
		// With no arguments the usage text is returned as the result rather than thrown.
		if (args.length < 1) {
			result = new XTCxqueryResult(this.getUsage());
		} else {
			result = executeQuery(connection, args);
		}
		return result;
	}

	/**
	 * Runs the first argument as a query on the given connection.
	 */
	private XTCxqueryResult executeQuery(final XTCconnection connection,
			final String... args) throws XTCexception {

		XTCxqueryResult result = null;

		// TODO cache and parse query (for syntax errors?)
		if (args.length < 1 || args[0] == null) {
			result = new XTCxqueryResult("No query specified\n\n"
					+ this.getUsage());
		} else {
			// Requires an open connection, since neither call nor this method checks it for null
			// before use.
			result = connection.executeXQuery(args[0],
					XTCxqueryResult.ResultType.STRING, false);
		}

		return result;
	}

}
