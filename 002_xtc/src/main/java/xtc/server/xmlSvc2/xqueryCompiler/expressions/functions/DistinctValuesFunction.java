/*
 * Removes duplicates from an atomized sequence for fn:distinct-values and keeps the first
 * occurrence of each tuple in input order. Two tuples count as equal when their toString forms
 * match, and a HashSet of those strings tracks what has been seen. Empty input and items that are
 * not sequences are returned unchanged, and a single surviving tuple is unwrapped to its item.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.HashSet;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class DistinctValuesFunction extends AbstractBuiltInFunction implements Function {

	public DistinctValuesFunction() {
		super();
		functionName = "fn:distinct-values";
		numberOfParameters = 1;
	}

	@Override
	public boolean[] requiresAtomization() {
		return new boolean[]{true};
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc)
			throws XTCexception {
		if (argumentTypes.length > 1) {
			XTCdiagMgr.addException(25, 14, "Static error: Call to function " + this.functionName +
					" with wrong number of arguments (" + argumentTypes.length + ")");
		}			
		return new XTCxquerySequenceType(new XTCxqueryItemType(52),
				3);
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext xqc) throws XTCexception {
		PalItem arg = palArguments[0];
		if(arg.isEmptySequence()) {
			return arg;
		} else if(arg instanceof PalTupleSequence) {
			// Because string forms are compared, equality follows the tuple's toString. For
			// example, input tuples a, b, a give the sequence a, b.
			HashSet<String> seen = new HashSet<String>();
			Iterator<PalTuple> it = ((PalTupleSequence)arg).iterator();
			PalTupleSequence retVal = new PalTupleSequence();
			while(it.hasNext()) {
				PalTuple tup = it.next();
				if(tup.isSingletonTuple()) {
					String tupStr = tup.toString();
					if(!seen.contains(tupStr)) {
						retVal.appendToSequence(tup);
						seen.add(tupStr);
					}
				} else {
					throw new XTCexception("DataFunction [evaluate] only operates on singleton tuples; found " + tup.toString(""));
				}
			}
			// A result of one tuple, for example from the input a, a, is returned as that item
			// alone.
			if(retVal.isSingletonSequence()) {
				return retVal.getFromSequence(0).getSingletonItemFromTuple();
			} else {
				return retVal;
			}
		} 
		// A lone item that is not a sequence is already distinct and is returned as it is.
		return arg;
	}
}
