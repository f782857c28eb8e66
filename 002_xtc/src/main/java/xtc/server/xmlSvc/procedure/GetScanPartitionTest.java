/*
 * Test procedure that runs a scan partition over a document, configured by seven string arguments.
 * prepare resolves the locator and parses each optional argument. The literal "null" leaves the
 * matching field at its default: null IDs, max -1, and self and expose false. execute passes these
 * values to the node manager's getScanPartition and then resets every field to its default. Each
 * execute therefore needs a new prepare, because the locator and context are cleared as well.
 */
package xtc.server.xmlSvc.procedure;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class GetScanPartitionTest implements Procedure {

	private static final String INFO =
		"Test of the method XTCrecordMgr.getFragmentRecords()";

	private static final String[] PARAMETER = {
		"DOCUMENT - name of the document", 
		"SUBTREE_ROOT - the deweyID for which the fragment shall be reconstructed",
		"START        - the dewyeID used to start the scan",
		"END          - the deweyID used to end the scan",
		"MAX_RESULT   - the maximum number of nodes in the result",
		"SELF         - if true, returns the start node",
		"EXPOSE_DUMMY - if true, contains dummy nodes"
	};

	private XTCxqueryContext context = null;
	
	private Locator locator = null;
	
	/** the root of the subtree from which the scan shall be started */
	private XTCdeweyID subtreeRoot    = null;
	
	/** the deweyID of the first node */
	private XTCdeweyID start = null;
	
	/** the deweyID of the last node */
	private XTCdeweyID end     = null;
	
	/**
	 * The default -1 is what the scan receives whenever MAX_RESULT is given as "null".
	 */
	private int        max     = -1;
	
	private boolean    self    = false;
	
	private boolean    expose  = false;
	
	public void prepare(XTCxqueryContext context, String ... args)
		throws XTCexception {
		
		// All seven positions must be present; "null" is how a caller omits a value.
		if (args == null || args.length != 7) {
			throw new XTCexception(
				getClass(),
				"prepare",
				"Invalid parameters: %s", (args == null) ? null : args.toString());
		}
	
		this.context = context;
		
		locator = context.getMetaDataMgr().getLocator(context.getTransaction(), args[0]);
		
		// The check is case-sensitive, so "NULL" is parsed as a DeweyID rather than treated as
		// absent.
		if (!args[1].equals("null")) {
			subtreeRoot = new XTCdeweyID(locator.getID(), args[1]);
			// Sets the flag from the path-synopsis state either way, so it is false for documents
			// without one.
			subtreeRoot.setStoredElementless(locator.hasPathSynopsis());
		}
		if (!args[2].equals("null")) {
			start = new XTCdeweyID(locator.getID(), args[2]);
			start.setStoredElementless(locator.hasPathSynopsis());
		}
		if (!args[3].equals("null")) {
			end = new XTCdeweyID(locator.getID(), args[3]);
			end.setStoredElementless(locator.hasPathSynopsis());
		}
		if (!args[4].equals("null")) {
			// Non-numeric text such as "ten" makes parseInt throw NumberFormatException.
			max = Integer.parseInt(args[4]);
		}
		if (!args[5].equals("null")) {
			// parseBoolean yields true only for "true" in any case, so "yes" gives false.
			self = Boolean.parseBoolean(args[5]);
		}
		if (!args[6].equals("null")) {
			expose = Boolean.parseBoolean(args[6]);
		}
	}

	public XQueryResult execute() throws XTCexception {
		
		// The argument after end is always passed as null.
		ArrayList res = context.getNodeMgr().getScanPartition(
				context.getTransaction(), locator, subtreeRoot, start, end, null, max, self, expose);
		
		// Clearing the state here means a second execute without a new prepare has no context.
		context = null;
		locator = null;
		
		subtreeRoot = null;
		start       = null;
		end         = null;
		
		max    = -1;
		self   = false;
		expose = false;
		
		return new XQueryResult(res.toString());
	}

	public String getInfo() {
		return INFO;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public String[] getParameter() {
		return PARAMETER;
	}
}
