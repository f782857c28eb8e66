package xtc.server.xmlSvc.procedure;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Interface for procedure that are callable via the command line interface XTC/S.
 */
public interface Procedure {
	
	/**
	 * Prepares for the execution by setting some essential parameters at the instance.
	 * @param context the {@link XTCxqueryContext} for the current transaction
	 * @param args Dynamic parameter for the Procedure
	 * @throws XTCexception when preparing fails
	 */
	void prepare(XTCxqueryContext context, String ... args) throws XTCexception;
	
	/**
	 * execute carries out the tasks of the procedure
	 * @return the result of this execution
	 * @throws XTCexception
	 */
	XQueryResult execute() throws XTCexception;

	/** Identify the name of this Procedure, used by the interactor to execute and describe this Procedure. */
	String getName();
	
	/** A Verbal description of the Procedure
	 * @return a short but precise description of what the Procedure does.
	 */
	String getInfo();
	
	/**
	 * Returns a list of parameters with a short denotation.
	 * @return The list/Array of parameters with a short descriptive comment.
	 */
	String[] getParameter();
	
}
