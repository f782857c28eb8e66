/*
 * Command that reads or changes the server's autonomous index management mode through the given
 * connection and wraps the reply text in a query result.
 */
package xtc.clp2.command.autoindex;

import xtc.clp2.command.AbstractCommand;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class AutoIndexMode extends AbstractCommand {

	public static final String[] NAMES = { "AUTOINDEXMODE", "AI" };
	private static final String USAGE = "AUTOINDEXMODE <mode>";
	private static final String INFO = "Change the autonomous index management mode";
	private static final String HELP = "Change the autonomous index management mode.\n"
			+ USAGE
			+ "\n"
			+ "modes: none | manual | eager | lazy | scheduled\n"
			+ "Example:\n"
			+ "AUTOINDEXMODE scheduled\n";

	public AutoIndexMode() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection connection, String... args)
			throws XTCexception {
		// Any argument count other than one, including zero, is not an error: it reports the usage
		// plus the mode the connection currently reports.
		if (args.length != 1) {
			return new XTCxqueryResult(USAGE + "\n Current mode:"
					+ connection.getAutoIndexMode());
		}
		// The mode string is not validated here; the result carries whatever text the connection
		// returns.
		String mode = connection.changeAutoIndexMode(args[0]);
		return new XTCxqueryResult(mode);

	}
}
