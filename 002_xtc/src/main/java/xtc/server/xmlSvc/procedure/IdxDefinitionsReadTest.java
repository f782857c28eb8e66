/*
 * Lists the index definitions of a document. prepare checks that there is exactly one argument and
 * stores it with the context. execute resolves the locator in the current transaction, gets its
 * index set, and concatenates each definition's string form followed by a blank line. A document
 * with no definitions yields an empty string.
 */
package xtc.server.xmlSvc.procedure;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class IdxDefinitionsReadTest implements Procedure {

	private static final String INFO =
		"Tests the MetaDataMgr.getIndexDefinitions() method";

	private static final String[] PARAMETER = {
		"DOCUMENT - name of the document"
	};

	private XTCxqueryContext context = null;
	
	private String documentName = null;

	public void prepare(XTCxqueryContext context, String ... args)
		throws XTCexception {
		
		if (args == null || args.length != 1) {
			throw new XTCexception(getClass(), "prepare", "Invalid parameters: %s", (args == null) ? null : args.toString());
		}
	
		this.context = context;
		
		// The name is not looked up here, so an unknown document shows up only when execute runs.
		documentName = args[0];
	}

	public XQueryResult execute() throws XTCexception {
		String result = "";
		
		for (SingleIdxDefinition def : context.getMetaDataMgr().getLocator(context.getTransaction(), documentName).getIndexes(context.getTransaction()).getIdxDefinitions()) {
			// With two definitions A and B, the result is "A\n\nB\n\n".
			result += def.toString() + "\n\n";
		}
		
		return new XQueryResult(result);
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
