package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public abstract class AbstractArithOpFunction extends
		AbstractBuiltInFunction implements Function {

	// operation codes
	public static final int PLUS_OPERATION = 1;
	public static final int MINUS_OPERATION = 2;
	public static final int TIMES_OPERATION = 3;
	public static final int DIV_OPERATION = 4;
	public static final int MOD_OPERATION = 5;
	public static final int IDIV_OPERATION = 6;

	protected XTCxqueryType returnType;
	protected int operation;

	public AbstractArithOpFunction() {
		super();
	}

	/**
	 * Shared static typing for the binary arithmetic functions; subclasses set operation, which
	 * only matters for the decimal case.
	 */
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

		// Fewer than two argument types yield a generic sequence type rather than an error.
		if (argumentTypes.length < 2) {
			returnType = new XTCxquerySequenceType();
			return returnType;
		} else {

			XTCxqueryType arg1 = argumentTypes[0];
			XTCxqueryType arg2 = argumentTypes[1];

			// An empty operand makes the whole result an empty sequence, checked before the
			// numeric test.
			if (arg1.isEmptySequenceType() || arg2.isEmptySequenceType()) {
				returnType = new XTCxquerySequenceType();
				return returnType;
			}
			if (!arg1.isNumericType() || !arg2.isNumericType()) {
				XTCdiagMgr
						.addException(
								25, 15, "The function " + functionName
										+ " takes only numeric arguments. Found "
										+ arg1.toString() + " and "
										+ arg2.toString() + ".");
			}

			// if any argument is of type double, the return type is of type
			// double
			if (arg1.isItemType(14)
					|| arg2.isItemType(14)) {
				returnType = new XTCxqueryItemType(14);
				return returnType;
			}
			// if any argument is of type float, the return type is of type
			// float
			if (arg1.isItemType(15)
					|| arg2.isItemType(15)) {
				returnType = new XTCxqueryItemType(15);
				return returnType;
			}
			// if both arguments are of type decimal, the return type is of type
			// decimal
			if (arg1.isItemType(11)
					&& arg2.isItemType(11)) {
				// if both arguments are of type decimal and the Operation is
				// div, then return a decimal as well.
				if (operation == DIV_OPERATION) {
					returnType = new XTCxqueryItemType(
							11);
					return returnType;
				} else {
					returnType = new XTCxqueryItemType(
							11);
					return returnType;
				}

			}
			// Reached for numeric mixes not covered above, for example 11 with another numeric
			// type; the error is recorded and null returned, so callers must handle a null type.
			XTCdiagMgr
					.addException(
							25,
							15,
							"Function "
									+ functionName
									+ " called with wrong parameter types. Found "
									+ arg1.toString() + " and "
									+ arg2.toString() + ".");
			return null;
		}
	}

}
