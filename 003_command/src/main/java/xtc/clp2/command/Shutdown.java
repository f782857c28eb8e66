/*
 * Implements the SHUTDOWN command, which stops the server the connection points at.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;
import xtc.server.XTCserver;

public class Shutdown extends AbstractCommand {
	public static final String[] NAMES = { "SHUTDOWN" };

	private static final String USAGE = NAMES[0];

	private static final String INFO = "Stops the XTCserver";

	private static final String HELP = null;

	public Shutdown() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection cconnection, final String... args)
			throws XTCexception {
		// Uses the connection's host but always the server's default control port; arguments are
		// ignored.
		XTCdriver.stop(cconnection.getHost(), XTCserver.DEFAULT_CONTROL_PORT);
		return new XTCxqueryResult("Server stopped.");
	}

}
