/*
 * Counts items for fn:count. A tuple sequence yields its sequenceSize as a PalInteger, and any
 * other single item counts as one. getStaticType records an error when more than one argument type
 * is given but still returns the fixed item type.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class CountFunction extends AbstractBuiltInFunction implements Function {
	
	public CountFunction() {
		super();
		functionName = "fn:count";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc)
			throws XTCexception {
		if (argumentTypes.length > 1) {
			XTCdiagMgr.addException(25, 14, "Static error: Call to function " + this.functionName +
					" with wrong number of arguments (" + argumentTypes.length + ")");
		}
		return new XTCxqueryItemType(11);
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext xqc) throws XTCexception {
		PalItem arg = palArguments[0];
		// A tuple sequence of three tuples gives 3; an argument that is not a PalTupleSequence,
		// such as an atomic string, gives 1.
		if (arg instanceof PalTupleSequence) {
			return new PalInteger(((PalTupleSequence)arg).sequenceSize());
		} else {
			return new PalInteger(1);
		}
	}
}
