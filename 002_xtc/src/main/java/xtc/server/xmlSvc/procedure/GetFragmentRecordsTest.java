/*
 * Test procedure that rebuilds the fragment below one node. prepare resolves the document name to
 * a locator and builds a DeweyID from the second argument, scoped to the document's ID. execute
 * resolves that ID to a node in the context's transaction and collects that node's fragment nodes.
 * It returns the string form of the collection.
 */
package xtc.server.xmlSvc.procedure;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class GetFragmentRecordsTest implements Procedure {

	private static final String INFO =
		"Test of the method XTCrecordMgr.getFragmentRecords()";

	private static final String[] PARAMETER = {
		"DOCUMENT - name of the document", 
		"DEWEY_ID - the deweyID for which the fragment shall be reconstructed"
	};

	private XTCxqueryContext context = null;
	
	private Locator locator = null;
	
	private XTCdeweyID deweyID = null;

	public void prepare(XTCxqueryContext context, String ... args)
		throws XTCexception {
		
		// Exactly two arguments are required: the document name and the DeweyID string.
		if (args == null || args.length != 2) {
			throw new XTCexception(
				getClass(),
				"prepare",
				"Invalid parameters: %s", (args == null) ? null : args.toString());
		}
	
		this.context = context;
		
		locator = context.getMetaDataMgr().getLocator(context.getTransaction(), args[0]);
		deweyID = new XTCdeweyID(locator.getID(), args[1]);
		// The flag is set only when the document has a path synopsis; otherwise the ID keeps its
		// default setting.
		if (locator.hasPathSynopsis()) {
			deweyID.setStoredElementless(true);
		}	
	}

	public XQueryResult execute() throws XTCexception {
		
		XTCnodeMgr nodeMgr = context.getNodeMgr();
		XTCtransaction t = context.getTransaction();
		
		// getNode turns the ID into a node first, and getFragmentNodes then gathers the nodes of
		// that node's fragment.
		return 
			new XQueryResult((nodeMgr.getFragmentNodes(t, nodeMgr.getNode(t, deweyID))).toString());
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
