/*
 * Implements the RMDIR/RD command, which asks the connection to remove one named directory and
 * reports the outcome as a query result.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class RemoveDirectory extends AbstractCommand {

	private final static String[] NAMES = new String[] { "RMDIR", "RD" };

	private final static String USAGE = NAMES[0] + "/" + NAMES[1] + " <directory name>";

	private final static String INFO = "Removes the specified directory in the current working directory.";

	private final static String HELP = null;

	RemoveDirectory() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection cconnection, final String... args)
			throws XTCexception {
		XTCxqueryResult result = null;
		// Exactly one argument is required. Any other count returns a failure message without
		// contacting the server.
		if (args.length == 1) {
			final String dirName = args[0];
			cconnection.removeDirectory(dirName);
			result = new XTCxqueryResult("Successfully removed directory " + dirName + "!");
		} else
			result = new XTCxqueryResult("Could not successfully remove the directory!");
		return result;
	}

}
