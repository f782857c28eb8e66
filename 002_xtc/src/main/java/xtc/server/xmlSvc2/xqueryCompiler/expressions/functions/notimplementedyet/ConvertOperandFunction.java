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
 * <p>
 * This class represents the built in function fn:convert-operand of XQuery.
 * </p>
 * <p>
 * The signature is
 * 
 * <pre>
 * fn:convert-operand ($arg as xs:anyAtomicType, $primtypeval as xs:anyAtomicType) 
 * as xs:double|xs:decimal|xs:string|xs:boolean|adt:dateTime|xs:anyURI|adt:other
 * </pre>
 * 
 * </p>
 * 
 */
public class ConvertOperandFunction extends AbstractBuiltInFunction implements
		Function {

	public ConvertOperandFunction() {
		functionName = "fn:convert-operand";
		numberOfParameters = 2;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		// check all argument types
		if (argumentTypes.length > 2) {
			XTCdiagMgr.addException(
					25,
					14,
					"Static error: Call to function "
							+ functionName
							+ " with wrong number of arguments ("
							+ argumentTypes.length + ")");
		}

		// handle cases, when not both arguments are passed
		if (argumentTypes.length == 0 || argumentTypes.length == 1) {
			return new XTCxquerySequenceType();
		}

		// check argument types
		XTCxqueryType t1 = argumentTypes[0];
		XTCxqueryType t2 = argumentTypes[1];

		if (t1.isEmptySequenceType()) {
			return new XTCxquerySequenceType();
		}
		// if first argument is numeric, then the first one is returned
		if (t1.isNumericType()) {
			return t1;
		}

		// an untyped first argument is converted according to the second one
		if (t1.isItemType(53)) {
			if (t2.isItemType(53)) {
				return new XTCxqueryItemType(10);
			}
			if (t2.isNumericType()) {
				return new XTCxqueryItemType(14);
			}
		}

		// Otherwise any atomic second argument decides the result type.
		if (t2.isAnyAtomic()) {
			return t2;
		}

		XTCdiagMgr
				.addException(
						25,
						15,
						"Function "
								+ functionName
								+ " called with wrong parameter types. Found "
								+ t1.toString() + " and " + t2.toString() + ".");
		// Only reached after the error above is recorded; callers must handle the null.
		return null;
	}
}
