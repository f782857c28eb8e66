/*
 * Runs auto-index commands as a procedure. prepare parses the arguments into a command and, for
 * commands that name a document, keeps the transaction and the document's locator. execute then
 * switches on that command. history returns the auto-index manager's CSV event history, and list
 * returns the virtual indexes for the stored locator within the stored transaction. prepare must
 * run first, because execute reads the context, locator and transaction that prepare sets.
 */
package xtc.server.xmlSvc.procedure;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class AI implements Procedure {

	private static final String INFO = "AutiIndex control interface.";

	private static final String[] PARAMETER = {
		"HISTORY | DOCUMENT METHOD"
		, ""
		, " HISTORY - lists csv-valued AI event history"
		, " DOCUMENT - document name"
		, " METHOD - list, add, drop, clear, generate (TODO)"
	};

	/**
	 * Names must match the lower-cased second argument exactly, because prepare resolves them with
	 * valueOf.
	 */
	private enum commands {history, list, add, drop, clear, generate};
	
	private XTCxqueryContext context = null;
	private Locator locator = null;
	XTCtransaction transaction;
	/**
	 * Stays history when the first argument is HISTORY, because prepare then skips command
	 * parsing.
	 */
	private commands command = commands.history;

	public XQueryResult execute() throws XTCexception {

		switch (command) {
		case history:			
			return new XQueryResult(context.getMetaDataMgr().getAutoIndexMgr().getCSVHistory());
		case list:
			return new XQueryResult(context.getMetaDataMgr().getAutoIndexMgr().listVirtualIndexes(transaction, locator));
		default :
			StringBuilder localBuilder = new StringBuilder();
			localBuilder.append("\nAI executed --- functionality not imlpemented yet!");
			return new XQueryResult(localBuilder.toString());
		}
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

	public void prepare(XTCxqueryContext context, String ... args)
		throws XTCexception {
		
		// Accepts one to three arguments, for example "HISTORY" alone or "doc.xml list".
		if (args == null || args.length < 1 || args.length > 3) { 
			throw new XTCexception(
			getClass(), "prepare", "Invalid number of parameters.");
		}
		// The comparison ignores case, so "history" and "HISTORY" both skip the document lookup
		// and leave locator and transaction unset.
		if (args[0].compareToIgnoreCase("history") != 0) {
		try {
			// Lower-casing lets "LIST" map to list, while an unknown name such as "foo" makes
			// valueOf throw and is reported as an invalid command.
			command = commands.valueOf(args[1].toLowerCase());
		} catch(IllegalArgumentException e) {
			throw new XTCexception(getClass(), "prepare", "Invalid command " + args[1]);
		}
		transaction = context.getTransaction();
		locator =
			context.getMetaDataMgr().getLocator(transaction, args[0]);
		// A null locator means the first argument did not resolve to a document in this
		// transaction.
		if (locator == null) {
			throw new XTCexception(
			getClass(), "prepare", "Invalid document " + args[0]);
		}
		}
		// The context is stored only after every check has passed, so a failed prepare leaves it
		// unchanged.
		this.context = context;
	
	}

}
