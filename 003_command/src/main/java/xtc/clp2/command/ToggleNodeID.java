/*
 * Implements the NODEID command, which switches on or off whether the connection displays node
 * IDs.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class ToggleNodeID extends AbstractCommand {
	public static final String[] NAMES = { "NODEID" };

	private static final String USAGE = NAMES[0] + " [ON | OFF]";

	private static final String INFO = "Toggles display of node IDs.";

	private static final String HELP = "Toggles display of node IDs.";

	public ToggleNodeID() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection cconnection, final String... args)
			throws XTCexception {
		if (args.length != 1 || args[0] == null)
			return new XTCxqueryResult(USAGE);

		// The argument matches case-insensitively, so "on", "On" and "ON" all switch display on.
		// Any other word returns the usage text and leaves the setting unchanged.
		if ("OFF".equals(args[0].toUpperCase())) {
			cconnection.setDisplayNodeIDs(false);
			return new XTCxqueryResult("Switched Node IDs OFF.");
		} else if ("ON".equals(args[0].toUpperCase())) {
			cconnection.setDisplayNodeIDs(true);
			return new XTCxqueryResult("Switched Node IDs ON.");
		} else
			return new XTCxqueryResult(USAGE);

	}
}
