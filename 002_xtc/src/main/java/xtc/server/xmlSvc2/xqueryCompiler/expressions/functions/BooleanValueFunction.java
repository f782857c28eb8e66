/*
 * Casts a numeric argument to a boolean: requiresAtomization asks for the one argument to be
 * atomized, and evaluate wraps the numeric's booleanValue in a PalBoolean and throws for any other
 * item.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * converts numeric values to xs:boolean
 *
 */
public class BooleanValueFunction extends AbstractBuiltInFunction {
	
	public BooleanValueFunction() {
		super();
		functionName = "xs:boolean";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc)
			throws XTCexception {
		// Fixed item type, the same one ContainsFunction and EmptyFunction return, whatever the
		// argument types are.
		return new XTCxqueryItemType(12);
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
		// Only PalNumeric is handled, so an atomized string or a tuple sequence reaches the throw.
		if(arg instanceof PalNumeric)
			return new PalBoolean(((PalNumeric)arg).booleanValue());
		throw new XTCexception("DoubleFunction [evaluate] Dynamic Error: This function must be called with numeric values");
	}
}
