/*
 * Implements GET/G, which has the server reconstruct a stored XML document and saves it locally
 * through the connection. When no second argument is given, the local file name defaults to the
 * document name. Only a confirmation naming the destination is returned.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * 
 * Implements a GET DOCUMENT command for retrieving a document from the server
 */
public class GetDocument extends AbstractCommand {

	public final static String[] NAMES = { "GET", "G" };
	private final static String  USAGE = "GET <doc name> [<destFileName>]";
	private final static String  INFO  =
			"Retrieve a document from the server and store it in the file system local to the clp.";
	private final static String  HELP  =
			"The specified XML document is completely reconstructed and stored in the file system of the "
					+ "command line processor. By default, the XML document is stored in the file system with "
					+ "the same name as the document is maintained in the XTCserver. "
					+ "Optionally, you can specify a new name with which the document is stored. The document "
					+ "must have been stored as an XML document (command PUT or P). "
					+ "To reconstruct a document which is stored as BLOB use the command GETBLOB or GB.";

	public GetDocument() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, String... args)
			throws XTCexception {
		String destFileName = null;
		String docName = null;
		// No argument returns the usage text, and arguments beyond the second are ignored.
		if (args.length < 1)
			return new XTCxqueryResult(USAGE);
		else if (args.length == 1) {
			docName = args[0];
			// With one argument the document name serves as both the server-side name and the
			// local file name.
			destFileName = docName;
		}
		else if (args.length > 1) {
			docName = args[0];
			destFileName = args[1];
		}

		// Failures propagate as XTCexception before any success message is built.
		conn.getDocument(docName, destFileName);
		return new XTCxqueryResult("Document retrieved and saved under the name "
				+ destFileName);
	}

}
