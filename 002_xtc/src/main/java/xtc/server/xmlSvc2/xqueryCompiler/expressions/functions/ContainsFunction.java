/*
 * Tests whether the first argument's string value contains the second's as a substring and returns
 * a PalBoolean. Both arguments are atomized first. getStaticType reports a wrong arity to the
 * diagnostics manager but still returns the fixed item type, and the optimizer flags mark the call
 * as a boolean expression that sequence-to-item conversion keeps as this same instance.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class ContainsFunction extends AbstractBuiltInFunction implements Function {

	public ContainsFunction() {
		super();
		functionName = "fn:contains";
		numberOfParameters = 2;
	}
	
	@Override
	public boolean[] requiresAtomization() {
		// int's and double's are atomic, so set to true to atomize node's
		return new boolean[] {true, true};
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc) throws XTCexception {
		// Only exactly two argument types pass. For example, a length of 3 records error 25/14,
		// but the method still returns normally.
		if (argumentTypes.length > 2 || argumentTypes.length < 2) {
			XTCdiagMgr.addException(25, 14, "Static error: Call to function " + this.functionName +
					" with wrong number of arguments (" + argumentTypes.length + ")");
		}
		return new XTCxqueryItemType(12);
	}
	
	@Override
	public boolean isSeqToItemConvertible() {
		return true;
	}
	
	@Override
	public boolean isBooleanExpression() {
		return true;
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext xqc) throws XTCexception {
		PalItem arg1 = palArguments[0];
		PalItem arg2 = palArguments[1];
		
		// This is checked before the first argument, so an empty or zero-length search string
		// gives true even when the first argument is also empty.
		if((arg2 instanceof PalTupleSequence && ((PalTupleSequence)arg2).isEmptySequence())
				|| (arg2 instanceof PalAtomic && ((PalAtomic)arg2).stringValue().equals(""))) {
			return new PalBoolean(true);
		}
		if((arg1 instanceof PalTupleSequence && ((PalTupleSequence)arg1).isEmptySequence())
				|| (arg1 instanceof PalAtomic && ((PalAtomic)arg1).stringValue().equals(""))) {
			return new PalBoolean(false);
		}
		if (arg1 instanceof PalAtomic && arg2 instanceof PalAtomic) {
			// This is a plain String.indexOf, so matching is case-sensitive. For example,
			// "database" with "base" gives index 4, so the result is true.
			return new PalBoolean(((PalAtomic)palArguments[0]).stringValue().indexOf(((PalAtomic)palArguments[1]).stringValue()) != -1);
		} else {
			throw new XTCexception("ContainsFunction [evaluate] Dynamic Error: This function must be called with atomic values");
		}
	}
	
}
