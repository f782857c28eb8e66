/*
 * Casts a numeric argument to a decimal: the single argument is atomized at compile time, evaluate
 * wraps the numeric's decValue in a PalDecimal, any item that is not numeric throws, and the
 * static type is a fixed item type independent of the argument.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class DecimalFunction extends AbstractBuiltInFunction {
	
	public DecimalFunction() {
		super();
		functionName = "xs:decimal";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc)
			throws XTCexception {
		return new XTCxqueryItemType(15);
	}
	
	@Override
	public boolean[] requiresAtomization() {
		// int's and double's are atomic, so set to true to atomize node's
		return new boolean[] {true};
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext xqc) throws XTCexception {
		// TODO: hack, make proper
		PalItem arg = palArguments[0];
		// For example, an integer 5 becomes a PalDecimal built from its decValue; an atomized
		// string is not a PalNumeric and reaches the throw.
		if(arg instanceof PalNumeric)
			return new PalDecimal(((PalNumeric)arg).decValue());
		throw new XTCexception("DoubleFunction [evaluate] Dynamic Error: This function must be called with numeric values");
	}
}
