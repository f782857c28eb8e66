/*
 * Derives the static result type of fn:doc from its single argument type, recording problems
 * through XTCdiagMgr instead of throwing. No evaluation is defined here.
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
 * <pre>
 * fn:doc($arg as xs:string?) as document-node()?
 * </pre>
 * 
 */
public class DocFunction extends AbstractBuiltInFunction implements Function {

	public DocFunction() {
		functionName = "fn:doc";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		// With no argument type the result is an unspecified sequence type, checked before
		// argumentTypes[0] is indexed.
		if (argumentTypes.length == 0) {
			return new XTCxquerySequenceType();
		}

		// check all argument types
		if (argumentTypes.length > 1) {
			// Extra arguments are reported, but only the first is examined below.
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
		if (t.isEmptySequenceType()) {
			// An empty-sequence argument passes through unchanged as the result type.
			return t;
		}
		if (t.isItemType(10)) {
			return new XTCxqueryItemType(1);
		} else {
			XTCdiagMgr.addException(
					25,
					15,
					"Function " + functionName
							+ " called with wrong parameter type. Found "
							+ t.toString() + ".");
		}
		// After a reported mismatch, the method falls through to the same item type as in the
		// accepted case.
		return new XTCxqueryItemType(1);
	}

}
