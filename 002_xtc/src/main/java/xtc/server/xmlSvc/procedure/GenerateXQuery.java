/*
 * Translates an XPath text-predicate query into XQuery text for a named document. prepare only
 * stores the context and copies the arguments, so all validation is deferred. execute checks that
 * exactly two arguments were given. It then looks up the document's statistics object through
 * getPS, using the first argument and the current transaction, and asks that object to translate
 * the second argument. The result is marked as a STRING result.
 */
package xtc.server.xmlSvc.procedure;

import java.util.ArrayList;
import java.util.Arrays;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class GenerateXQuery implements Procedure {

	private XTCxqueryContext context;
	private ArrayList<String> params;

	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc.procedure.Procedure#execute()
	 */
	@Override
	public XQueryResult execute() throws XTCexception {
		// The count is checked here rather than in prepare, so three arguments are accepted by
		// prepare and rejected only when execute runs.
		if(params.size() != 2)
			throw new XTCexception("Wrong number of parameters, see usage");
		
		// The document name is used twice, once to find the statistics object and once as input to
		// the translation.
		String s = context.getMetaDataMgr().getXtcStatInfo().getPS(context.getTransaction(), params.get(0))
				.translateXQuery(context.getTransaction(), params.get(0), params.get(1));
		XQueryResult result = new XQueryResult(s);
		result.setResultType(XQueryResult.ResultType.STRING);
		return result;
	}

	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc.procedure.Procedure#getInfo()
	 */
	@Override
	public String getInfo() {
		return "Takes a text predicate XPath query, generated from GenerateQueryWorkload, and translates it into an XQuery version, to be ran in the XQuery processor\n"
				+ " Arguments: <documentName> <XPathQuery>";
	}

	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc.procedure.Procedure#getName()
	 */
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc.procedure.Procedure#getParameter()
	 */
	@Override
	public String[] getParameter() {
		// No parameter list is offered; the expected arguments are described in the getInfo text.
		return null;
	}

	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc.procedure.Procedure#prepare(xtc.server.xmlSvc2.XTCxqueryContext, java.lang.String[])
	 */
	@Override
	public void prepare(XTCxqueryContext context, String... args)
			throws XTCexception {
		this.context = context;
		// Copies the arguments into a separate list, so later writes to the caller's array do not
		// change the stored parameters.
		params = new ArrayList<String>(Arrays.asList(args));
		
	}

}
