/*
 * Atomizes one argument for use in rewrites. An empty input is returned as is, a tuple sequence
 * may hold at most one tuple, whose single item is atomized, and any other item goes straight to
 * DataFunction.atomize, which DataFunction.seqToItemConversion makes this function stand in for.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * special atomization function to use in rewrites instead of fn:data
 *
 */
public class AtomizeFunction extends AbstractBuiltInFunction implements Function {
	private boolean convertToString;
	
	public AtomizeFunction(boolean convertToString) {
		super();
		functionName = "xtc:atomize";
		numberOfParameters = 1;
		this.convertToString = convertToString;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc)
			throws XTCexception {
		throw new XTCexception("AtomizeFunction [getStaticType] not implemented yet");
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext xqc) throws XTCexception {
		// setArguments must have run first, and only the first slot of the argument array is read.
		PalItem arg = palArguments[0];
		if(arg.isEmptySequence()) {
			return arg;
		} else if (arg instanceof PalTupleSequence) {	
			PalTupleSequence seq = (PalTupleSequence)arg;
			// Two or more tuples throw; a sequence of exactly one tuple falls through to
			// unwrapping that tuple's single item.
			if(seq.sequenceSize() > 1) {
				throw new XTCexception("AtomizeFunction [evaluate] DYNAMIC ERROR: no sequences supported as input");
			}
			// assume singleton sequence return single node-item 
			return DataFunction.atomize(xqc, seq.getFromSequence(0).getSingletonItemFromTuple());
		}
		return DataFunction.atomize(xqc, arg);
	} 

}
