/*
 * Casts a numeric argument to a double: the single argument is atomized, evaluate builds a
 * PalDouble from doubleValue, any other item throws a dynamic error, and the static type is a
 * fixed item type that ignores the argument types.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class DoubleFunction extends AbstractBuiltInFunction {
	
	public DoubleFunction() {
		super();
		functionName = "xs:double";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc)
			throws XTCexception {
		return new XTCxqueryItemType(14);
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
		// For example, a decimal 2.5 becomes PalDouble 2.5 through doubleValue; tuple sequences
		// are not PalNumeric and reach the throw.
		if(arg instanceof PalNumeric)
			return new PalDouble(((PalNumeric)arg).doubleValue());
		throw new XTCexception("DoubleFunction [evaluate] Dynamic Error: This function must be called with numeric values");
	}
}
