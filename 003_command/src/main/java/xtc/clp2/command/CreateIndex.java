package xtc.clp2.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implements CREATE INDEXES command.
 *
 */
public class CreateIndex extends AbstractCommand {

	/**
	 * The single keyword ON; the words after the target, including CREATE, reach call as ordinary
	 * arguments, which is why the file form checks args[1] for CREATE.
	 */
	public final static String[] NAMES        = {"ON"};
	private final static String  USAGE        =
			"ON <doc/dir/coll> (<indexDefinitions> (in <cntNo>)? | CREATE INDEXES FROM < file>)";
	private final static String  INFO         =
			"Creates the specified indexes on the document, directory, or collection.";
	private final static String  HELP         =
			"Indexes can be created on documents (<doc>), directories (<dir>) or collections (<coll>).\n" +
					"All types of indexes can be created in one run, i.e., you can combine multiple index definitions.\n\n" +
					"When indexes are created on directories, the given index definitions are created for all \n" +
					"documents in the directory separately, whereas on collections, the indexes are shared.\n\n" +
					"Index definitions can be specified directly on the command line (<indexDefinitions>), or\n" +
					"they can be read from a file using the 'CREATE INDEXES FROM < file>' syntax. In all cases, the\n" +
					"following index definition grammar specifies the syntax:\n" +
					"--------------------------------------------------------------------------------------------\n" +
					"CREATE CONTENT INDEX (OF TYPE <type>)? (FOR (ELEMENT | ATTRIBUTE | ALL) CONTENT)?\n\n" +
					"CREATE (UNIQUE)? CAS INDEX PATHS <paths> (OF TYPE <type>)? (WITH (SPLID | PCR) CLUSTERING)?\n\n" +
					"CREATE FLUX INDEX PATH <path> (OF TYPE <type>)?\n\n" +
					"CREATE PATH INDEX PATHS <paths> (WITH (SPLID | PCR) CLUSTERING)?\n\n" +
					"CREATE ELEMENT INDEX (INCLUDING <name>@(SPLID | PCR) (, <name>@(SPLID | PCR))*)?\n"+
					"  WITH (SPLID | PCR) CLUSTERING)?\n\n" +
					"CREATE ELEMENT INDEX (EXCLUDING <name> (, <name>)*)?\n" +
					"  WITH (SPLID | PCR) CLUSTERING)?\n" +
					"--------------------------------------------------------------------------------------------\n\n" +
					"For the semantics of these index definitions, check the reference.\n"+
					"CAS and PATH indexes, as well as ELEMENT indexes with SPLID or PCR clustering can only\n" +
					"be created on documents that are stored in path-oriented manner.\n\n" +
					"Paths can contain the `/', `//', `/@', and `//@' axes, name tests and wildcards.\n" +
					"Furthermore, a single index definition can specify multiple paths using the `,' separator.\n\n" +
					"Currently, the `(OF TYPE <type>)` modifier supports string, integer, and double. For strings,\n"+
					" values smaller than 64 bytes are indexed. Larger values are clipped.\n\n" +
					"Specifying a valid containerNo with (in <cntNo>)? controls index placement.\n\n" +
					"Examples:\n" +
					"  ON sample.xml CREATE ELEMENT INDEX\n" +
					"  ON sample.xml CREATE UNIQUE CAS INDEX PATHS //@xtc:id; CREATE PATH INDEX PATHS //author,//publisher in 2\n" +
					"  ON mycoll     CREATE INDEXES FROM idx.def\n";

	public CreateIndex() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, String... args)
			throws XTCexception {
		// At least a target and one definition word are needed; otherwise the usage text is
		// returned rather than an error.
		if (args.length < 2)
			return new XTCxqueryResult(USAGE);

		// The keyword check ignores case and needs exactly five arguments, e.g. "mycoll create
		// indexes from idx.def". Any other shape falls through to the inline branch, and its words
		// are sent as the definition.
		boolean from_file = args.length == 5
				&& args[1].toUpperCase().equals("CREATE")
				&& args[2].toUpperCase().equals("INDEXES")
				&& args[3].toUpperCase().equals("FROM");

		// Read index definition
		String defn = "";
		if (from_file && args.length == 5) {
			File defn_file = new File(args[4]);
			String line;
			try {
				// Lines are appended with no separator between them, so any whitespace a
				// definition needs at a line break must sit inside the lines themselves.
				BufferedReader in = new BufferedReader(new FileReader(defn_file));
				StringBuffer content = new StringBuffer();
				while ((line = in.readLine()) != null)
					content.append(line);
				defn = content.toString();
			}
			catch (IOException e) {
				// A missing or unreadable file is reported by throwing, unlike a server failure
				// below, which becomes a normal result.
				throw new XTCexception("Opening local file failed. Reason: "
						+ e.getMessage());
			}
		} else {
			// Every word after the target is appended with a trailing space, e.g.
			// {"doc.xml","CREATE","ELEMENT","INDEX"} gives "CREATE ELEMENT INDEX ". The
			// definition's own keywords, including "in <cntNo>", are left for the server to parse.
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < args.length; i++)
				sb.append(args[i]).append(' ');
			defn = sb.toString();
		}

		String path = args[0];

		// "/" maps to the empty string so that the target becomes the current directory itself,
		// not the current directory with "/" appended.
		if (path.equals("/"))
			path = "";

		try {
			// The current directory string is prepended as plain text with no separator added, so
			// the target is always resolved relative to it.
			conn.createIndexes(conn.getCurrentDirectory() + path, defn);
			return new XTCxqueryResult("Indexes successfully created.");
		}
		catch (XTCexception e) {
			// Only an XTCexception from createIndexes is caught here; it is turned into a failure
			// message instead of propagating.
			return new XTCxqueryResult("Index creation failed: " + e.getMessage());
		}
	}

}
