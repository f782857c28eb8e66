package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * <p>
 * This class represents the built in function boolean of XQuery.
 * </p>
 * <p>
 * The signature is
 * 
 * <pre>
 * fn:boolean($arg as item()*) as xs:boolean
 * </pre>
 * 
 * </p>
 * 
 */
public class BooleanFunction extends AbstractBuiltInFunction implements
		Function {

	public BooleanFunction() {
		functionName = "fn:boolean";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		// check all argument types
		if (argumentTypes.length > 1) {
			// Extra arguments are only reported; typing continues with the first argument.
			XTCdiagMgr.addException(
					25,
					14,
					"Static error: Call to function "
							+ functionName
							+ " with wrong number of arguments ("
							+ argumentTypes.length + ")");
		}

		// check function parameter type
		if (argumentTypes.length == 0) {
			// derive result type from zero arguments
			return new XTCxqueryItemType(12);
		} else {
			// derive result type from argument
			XTCxqueryType t = argumentTypes[0];

			// Any empty, item or sequence argument type is accepted, and all give type 12.
			if (t.isEmptySequenceType() || t.isItemType() || t.isSequenceType()) {
				return new XTCxqueryItemType(12);
			} else {
				XTCdiagMgr
						.addException(
								25, 15, "Function " + functionName
										+ " called with wrong parameter type. Found "
										+ t.toString() + ".");
			}
		}

		// Only reached after a type error has been recorded.
		return null;
	}

	@Override
	public PalItem evaluate(XTCxqueryContext context) throws XTCexception {
		// With no arguments evaluation gives false rather than failing.
		if (palArguments.length == 0) {
			return new PalBoolean(false);
		} else {
			return new PalBoolean(palArguments[0].booleanValue());
		}
	}
}
