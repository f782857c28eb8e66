/*
 * Gives fn:idiv its own static typing in place of the numeric-promotion rules of
 * AbstractArithOpFunction. Unlike its sibling arithmetic functions it sets no operation code, so
 * the inherited field keeps its default of 0. Both operands are atomized before evaluation.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * <p>
 * This class represents the built in function fn:idiv of XQuery.
 * </p>
 * <p>
 * The signature is
 * 
 * <pre>
 * fn:idiv ($arg1 as xs:anyAtomicType, $arg2 as xs:anyAtomicType) as xs:integer
 * </pre>
 * 
 * </p>
 * 
 */
public class IdivFunction extends AbstractArithOpFunction implements Function {

	public IdivFunction() {
		super();
		functionName = "fn:idiv";
		numberOfParameters = 2;
	}

	@Override
	public boolean[] requiresAtomization() {
		// One flag per parameter, in argument order.
		return new boolean[] { true, true };
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		if (argumentTypes.length > 2) {
			XTCdiagMgr.addException(
					25,
					14,
					"Static error: Call to function "
							+ functionName
							+ " with wrong number of arguments ("
							+ argumentTypes.length + ")");
		}

		// Fewer than two argument types give a generic sequence type, stored in returnType as in
		// the full case.
		if (argumentTypes.length < 2) {
			returnType = new XTCxquerySequenceType();
			return returnType;
		} else {

			XTCxqueryType arg1 = argumentTypes[0];
			XTCxqueryType arg2 = argumentTypes[1];

			// check for invalid (not integer)
			if (!arg1.isItemType(11)
					&& !arg2.isItemType(11)) {
				// Reached only when neither operand is item type 11, so one matching operand is
				// enough to pass.
				XTCdiagMgr
						.addException(
								25, 15, "Function " + functionName
										+ " called with wrong parameter types. Found "
										+ arg1.toString() + " and "
										+ arg2.toString() + ".");
			}

			// The result is item type 11 whatever the operands, even after a reported mismatch,
			// and empty-sequence operands get no special case.
			returnType = new XTCxqueryItemType(11);
			return returnType;
		}
	}
}
