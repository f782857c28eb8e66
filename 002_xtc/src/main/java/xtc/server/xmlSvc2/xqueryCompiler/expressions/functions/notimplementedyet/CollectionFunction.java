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
 * This class represents the built in function fn:collection of XQuery.
 * The signature is 
 *  <pre>
 *  fn:collection() as node()*
 *  fn:collection($arg as xs:string?) as node()*
 *	</pre>
 * 
 */
public class CollectionFunction extends AbstractBuiltInFunction implements
		Function {

	public CollectionFunction() {
		functionName = "fn:collection";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		// check for no arguments
		if (argumentTypes.length == 0) {
			return new XTCxquerySequenceType();
		}

		// check all argument types
		if (argumentTypes.length > 1) {
			XTCdiagMgr.addException(
					25,
					14,
					"Static error: Call to function "
							+ functionName
							+ " with wrong number of arguments ("
							+ argumentTypes.length + ")");
		}

		// check argument type
		XTCxqueryType t = argumentTypes[0];
		// An empty argument type is returned unchanged, so the result type is then the empty type
		// itself.
		if (t.isEmptySequenceType()) {
			return t;
		}
		// Only an argument of type 10 is accepted; a wrong type is reported but the same type 8 is
		// still returned.
		if (t.isItemType(10)) {
			return new XTCxqueryItemType(8);
		} else {
			XTCdiagMgr.addException(
					25,
					15,
					"Function " + functionName
							+ " called with wrong parameter type. Found "
							+ t.toString() + ".");
		}
		return new XTCxqueryItemType(8);
	}
}
