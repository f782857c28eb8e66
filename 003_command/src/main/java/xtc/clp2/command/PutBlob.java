/*
 * Implements the PUTBLOB/STOREBLOB command, which stores any file as a BLOB under a target name.
 * It parses optional AS and IN clauses after the file name, defaults the target to the last path
 * segment, calls the connection's putBlob and reports the result. A token it does not recognise
 * raises an XTCexception before anything is stored.
 */
package xtc.clp2.command;

import java.util.StringTokenizer;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class PutBlob extends AbstractCommand {
	public final static String[] NAMES = { "PUTBLOB", "STOREBLOB" };

	private final static String USAGE = NAMES[0]
			+ " <fileName> [AS <targetName>] [IN <cntNo>]";

	private final static String INFO = "Puts the given file as BLOB into the database.";

	private final static String HELP = "Stores the specified file from the command line processor's file system into the XTCserver.\n"
			+ "The file must not have a special format. For example, this command can be used for PDF or\n"
			+ "image files accessable via the http interface.\n"
			+ "Per default, the file is stored into XTCserver with its file system name. Optionally,\n"
			+ "a new name with which the file is maintained in XTCserver can be specified.\n\n"
			+ "A `cntNo' is optional. If not specified, the BLOB will be stored in the most\n"
			+ "suitable container automatically.\n";

	public PutBlob() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection cconnection, final String... args)
			throws XTCexception {
		if (args.length < 1)
			return new XTCxqueryResult(USAGE);

		String fileName = null;
		String targetName = null;
		// -1 means no container was chosen, and the summary then shows it as AUTOMATIC.
		int cntNo = -1;

		fileName = args[0];

		int idx = 1;
		while (idx < args.length) {
			// AS and IN must each be followed by a value, or the syntax error is thrown. A later
			// AS overwrites an earlier one, while only the first valid positive IN is applied.
			if (args[idx].compareToIgnoreCase("AS") == 0 && idx + 1 < args.length) {
				targetName = args[idx + 1];
				idx++;
			} else if (args[idx].compareToIgnoreCase("IN") == 0 && idx + 1 < args.length) {
				if (cntNo == -1)
					try {
						final int parseInt = Integer.parseInt(args[idx + 1]);
						if (parseInt > 0)
							cntNo = parseInt;
					} catch (final NumberFormatException e) {
					}
				idx++;
			} else
				throw new XTCexception("\nSyntax error in 'PUTBLOB' command at " + args[idx]
						+ "; nothing stored.\n");

			idx++;
		}

		// With no AS, the target is the last non-empty "/"-separated part of the file name, e.g.
		// "docs/a.pdf" becomes "a.pdf".
		if (targetName == null) {
			String name = "";
			final StringTokenizer tokenizer = new StringTokenizer(fileName, "/");
			while (tokenizer.hasMoreElements())
				name = tokenizer.nextToken();
			targetName = name;
		}

		// The success text is built only after this call returns, so an XTCexception here means
		// nothing is reported as stored.
		cconnection.putBlob(fileName, targetName, cntNo);

		String result = "BLOB " + fileName;

		if (cntNo == -1)
			result += " in AUTOMATIC container";
		else
			result += " in container " + String.valueOf(cntNo);

		result += " as " + targetName + " successfully stored.\n";

		return new XTCxqueryResult(result);
	}

}
