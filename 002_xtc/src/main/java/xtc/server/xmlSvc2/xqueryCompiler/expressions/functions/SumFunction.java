/*
 * Implements fn:sum by adding values as doubles. evaluate accumulates the doubleValue of the
 * single item in each tuple of a tuple sequence, or converts a lone atomic item, and returns a
 * PalDouble. getStaticType checks only the argument count, and requiresAtomization marks the one
 * parameter for atomization.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * PalFunction representing the built-in function fn:sum
 */
public class SumFunction extends AbstractBuiltInFunction implements Function{

	
	public SumFunction()
	{
		super();
		this.functionName="fn:sum";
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
		return new XTCxqueryItemType(11);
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
			// Sum up tuple sequences
			if (input instanceof PalTupleSequence)
			{
				// Starting at zero means an empty tuple sequence sums to 0.0; tuples (1) and (2.5)
				// give 3.5.
				double sum = 0;
				for (PalTuple t : (PalTupleSequence)input){
					// A tuple with any other item count aborts the sum.
					if (t.tupleSize()==1)
					{
						sum+=((PalAtomic)t.getSingletonItemFromTuple()).doubleValue();
					}
					else
						throw new XTCexception("Cannot sum up tuple " + t);
				}
				return new PalDouble(sum);
			}
			// sum up singleton items.
			else
			{
				return new PalDouble(((PalAtomic)input).doubleValue());
			}
		}
		catch(ClassCastException e)
		{
			// A non-atomic item, inside a tuple or as the lone argument, fails the cast and is
			// reported here.
			throw new XTCexception("Could not sum: " + input);
		}
	}

}
