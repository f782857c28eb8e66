/*
 * Implements the RENAME/RN command, which renames a stored file through the connection. It takes
 * exactly two arguments, the old name and the new name.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Rename extends AbstractCommand {

	private final static String[] NAMES = new String[] { "RENAME", "RN" };

	private final static String USAGE = NAMES[0] + "/" + NAMES[1] + " <oldName> <newName>";

	private final static String INFO = "Renames a file from oldName to newName";

	private final static String HELP = "Renames a file maintained in XTCserver from the specified old name to the passed new\n"
			+ "name. This command can be invoked for files either stored as XML documents (command PUT or P)\n"
			+ "or as BLOB files (command PUTBLOB or PB).\n";

	Rename() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection cconnection, final String... args)
			throws XTCexception {
		XTCxqueryResult result = null;
		// With any argument count other than two, only the usage text is returned and the server
		// is not called.
		if (args.length == 2) {
			final String oldName = args[0];
			final String newName = args[1];
			cconnection.rename(oldName, newName);
			result = new XTCxqueryResult("File successfully renamed!");
		} else
			result = new XTCxqueryResult(USAGE);
		return result;
	}

}
