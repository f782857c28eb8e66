/*
 * Supplies only the compile-time result type of fn:distinct-doc-order, and the class defines no
 * evaluation of its own. The type is fixed and does not depend on the argument types.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This class represents the built in function fn:distinct-doc-order of XQuery.
 * The signature is 
 *  <pre>
 *  fn:distinct-doc-order ($arg as node()*) as node()*
 *	</pre>
 * 
 */
public class DistinctDocOrderFunction extends AbstractBuiltInFunction implements
		Function {

	public DistinctDocOrderFunction() {
		functionName = "fn:distinct-doc-order";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		// More than one argument only records a diagnostic; nothing is thrown here and typing
		// continues.
		if (argumentTypes.length > 1) {
			XTCdiagMgr.addException(
					25,
					14,
					"Static error: Call to function "
							+ functionName
							+ " with wrong number of arguments ("
							+ argumentTypes.length + ")");
		}
		// Returned whatever the argument count, including zero arguments.
		return new XTCxquerySequenceType(new XTCxqueryItemType(
				52), 3);
	}

}
