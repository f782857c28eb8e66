/*
 * Implements the SHOW command, which prints a stored document by running a doc() XQuery for the
 * given name through the connection.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Show extends AbstractCommand {

	public final static String[] NAMES = { "SHOW" };

	private final static String USAGE = NAMES[0] + " <document name> ";

	private final static String HELP = "If the specified document is stored into XTCserver as an XML document (command PUT)\n"
			+ "the complete document can be reconstructed and printed out in the command\n"
			+ "line processor by simply typing the document name (e.g., sample.xml).\n\n"
			+ "To use full XPath/XQuery support just type in a common XQuery expression.\n"
			+ "For example, doc('sample.xml')//book accesses all book nodes of document 'sample.xml'.\n";

	private final static String INFO = "Prints a document to the command-line processor's output";

	public Show() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection cconnection, final String... args)
			throws XTCexception {
		if (args.length < 1)
			return new XTCxqueryResult(USAGE);

		// The document name is wrapped in doc("...") and the query result is requested as a
		// string. Any words after the first argument are ignored.
		return cconnection.executeXQuery("doc(\"" + args[0] + "\")", XTCxqueryResult.ResultType.STRING, false);
	}

}
