/*
 * Implements the RNDIR/RND command, which renames a directory through the connection and echoes
 * both names on success.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class RenameDirectory extends AbstractCommand {

	private final static String[] NAMES = new String[] { "RNDIR", "RND" };

	private final static String USAGE = NAMES[0] + "/" + NAMES[1] + " <oldName> <newName>";

	private final static String INFO = "Renames a directory from oldName to newName";

	private static final String HELP = "Renames a directory maintained in XTCserver from the specified old name to the passed new name\n";

	public RenameDirectory() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection cconnection, final String... args)
			throws XTCexception {
		XTCxqueryResult result;
		// Exactly two arguments are required. Otherwise a failure text is returned and the server
		// is not contacted.
		if (args.length == 2) {
			final String oldName = args[0];
			final String newName = args[1];
			cconnection.renameDirectory(oldName, newName);
			result = new XTCxqueryResult("Directory " + oldName + " successfully renamed to "
					+ newName);
		} else
			result = new XTCxqueryResult("Could not rename the directory!");
		return result;
	}

}
