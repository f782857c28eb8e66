/*
 * Implements fn:exactly-one by passing its argument through after a cardinality check. A tuple
 * sequence must contain exactly one tuple, while a lone item or null is returned as it is. The
 * static type is the argument's type, or the empty sequence type when no argument type is given.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class ExactlyOneFunction extends AbstractBuiltInFunction implements Function {
	XTCxqueryType returnType;

	public ExactlyOneFunction() {
		super();
		functionName = "fn:exactly-one";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc) throws XTCexception {
		if (argumentTypes.length > 1) {
			XTCdiagMgr.addException(25, 14, "Static error: Call to function " + this.functionName +
					" with wrong number of arguments (" + argumentTypes.length + ")");
		}
		if (argumentTypes.length == 0) {
			// Empty sequence!
			returnType = new XTCxquerySequenceType();
			return returnType;
		}
		return argumentTypes[0];
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext xqc) throws XTCexception {
		PalItem arg = palArguments[0];
		// A sequence of 0 or 2 tuples throws. A sequence of one tuple is returned still wrapped,
		// not unwrapped to its item.
		if(arg != null && arg instanceof PalTupleSequence) {
			if(((PalTupleSequence)arg).sequenceSize() != 1) {
				throw new XTCexception("ExactlyOneFunction [evaluate] sequence has not exactly one item: " + arg);
			}
		}
		return arg;
	}
}
