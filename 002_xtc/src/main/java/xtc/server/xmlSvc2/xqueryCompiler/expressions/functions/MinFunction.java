/*
 * Implements fn:min. evaluate scans a sequence of single-item tuples for the smallest atomic value
 * using compareTo, or passes a lone item through unchanged. getStaticType checks only the argument
 * count, and requiresAtomization marks the one parameter for atomization.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * PalFunction representing the built-in function min
 */
public class MinFunction extends AbstractBuiltInFunction implements Function{

	
	public MinFunction()
	{
		super();
		this.functionName="fn:min";
		this.numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqueryContext)
			throws XTCexception {
		// Too many arguments only records a diagnostic; the item type below is still returned.
		if (this.argumentTypes.length > 1)
		{
			XTCdiagMgr.addException(25,14,"Static error: Call to function " + this.functionName +
					 " with wrong number of arguments (" + this.argumentTypes.length + ")");
		}
		return new XTCxqueryItemType(54);
	}

	@Override
	public boolean[] requiresAtomization() {
		return new boolean[]{true};
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext context)
			throws XTCexception {
		PalItem input = this.palArguments[0];
		try
		{
			// Min of tuple sequences
			if (input instanceof PalTupleSequence)
			{
				// Stays null for an empty tuple sequence, so null is then returned; otherwise it
				// holds the smallest value seen so far.
				PalAtomic min = null;
				for (PalTuple t : (PalTupleSequence)input){
					if (t.tupleSize()==1)
					{
						PalAtomic val= (PalAtomic)t.getSingletonItemFromTuple();
						// Strict less-than keeps the first of equal values; for tuples (3), (1),
						// (2), min becomes 3, then 1, and stays 1.
						if (min==null || val.compareTo(min) < 0)
						{
							min = val;
						}
					}
					else
						throw new XTCexception("Cannot compute max value for tuple " + t);
				}
				return min;
			}
			// singleton items are their own min.
			else
			{
				return input;
			}
		}
		catch(ClassCastException e)
		{
			// Reached when a tuple holds an item that is not a PalAtomic, turning the failed cast
			// into an XTCexception.
			throw new XTCexception("Could compute max value for item: " + input);
		}
	}

}
