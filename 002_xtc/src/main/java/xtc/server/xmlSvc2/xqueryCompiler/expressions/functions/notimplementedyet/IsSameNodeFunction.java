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
 * This class represents the built in function fn:is-same-node of XQuery.
 * The signature is 
 *  <pre>
 *  fn:is-same-node($arg1 as node()?, $arg2 as node()?) as xs:boolean?
 *	</pre>
 * 
 */
public class IsSameNodeFunction extends AbstractBuiltInFunction implements
		Function {

	public IsSameNodeFunction() {
		functionName = "fn:is-same-node";
		numberOfParameters = 2;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		// A null or short argument list gives a generic sequence type, before the arity check.
		if (argumentTypes == null || argumentTypes.length < 2) {
			return new XTCxquerySequenceType();

		}
		if (argumentTypes.length > 2) {
			XTCdiagMgr.addException(
					25,
					14,
					"Static error: Call to function "
							+ functionName
							+ " with wrong number of arguments ("
							+ argumentTypes.length + ")");
		}

		// check argument types
		XTCxqueryType t1 = argumentTypes[0];
		XTCxqueryType t2 = argumentTypes[1];

		// if one of the two arguments is an empty sequence the empty sequence
		// is returned
		if (t1.isEmptySequenceType() || t2.isEmptySequenceType()) {
			return new XTCxquerySequenceType();
		}

		// check, if both arguments are of type anyKind
		if (t1.isAnyKind() && t2.isAnyKind()) {
			return new XTCxqueryItemType(12);
		} else {
			XTCdiagMgr.addException(25,
					15, "Function " + functionName
							+ " called with wrong parameter types. Found "
							+ t1.toString() + " and " + t2.toString() + ".");
		}

		return new XTCxqueryItemType(12);
	}
}
