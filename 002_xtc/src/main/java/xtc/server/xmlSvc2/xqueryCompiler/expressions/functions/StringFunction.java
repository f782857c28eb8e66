package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * PalFunction representing the built-in function fn:string().
 */
public class StringFunction extends AbstractBuiltInFunction implements Function{
	
	  XTCxqueryType returnType;
	  
	  /** Constructor */
	  public StringFunction() {
	    super();
	    
	    this.functionName="fn:string";
	    this.numberOfParameters = 1;
	    returnType = null;
	  }
	
	  /**
	   * Returns the result type of this function.
	   * @return The result type of this function during static analysis. 
	   * @throws XTCexception if the static check fails.
	   */
	  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception{
		    if(this.argumentTypes.length > 1)//error
		    {
		      XTCdiagMgr.addException(25,14,"Static error: Call to function " + this.functionName 
		          + " with wrong number of arguments (" + this.argumentTypes.length + ")");
		    }
		  
		    // A call with no arguments is typed as an empty sequence type.
		    if ( this.argumentTypes.length == 0)
		    {
		    	returnType = new XTCxquerySequenceType();
		    	return returnType;
		    }
		    
		    XTCxqueryType argType = this.argumentTypes[0];
		    
		    if (argType.isEmptySequenceType())
		    {
		    	returnType = new XTCxquerySequenceType();
		    	return returnType;
		    }
		    else if ( argType.isItemType())
		    {
		    	returnType = new XTCxqueryItemType(10);
		    	return returnType;
		    }
		    // this could also be an xs:item or some node type therefore we return a sequence
		    else if ( argType.isSequenceType() || argType.isChoiceType())
		    {
		    	// A sequence or choice argument may yield several strings, so the result is a
		    	// sequence of item type 10 built with a second argument of 2.
		    	returnType = new XTCxquerySequenceType(new XTCxqueryItemType(10), 2);
		    	return returnType;
		    }
		    else
		    {
		      XTCdiagMgr.addException(25,15,"Function " + this.functionName 
				    		+ " called with wrong parameter types. Found " + argType.toString() + ".");
		    }
		    
		    // Reached only after the type error is recorded; callers get null rather than a type.
		    return null;
	  }

  @Override
   public boolean isSeqToItemConvertible(){
    return true;
    }
	  
	  /**
	   * When a sequence must become a single item, an atomize step is put in front of this
	   * function.
	   */
	  @Override
   public Function seqToItemConversion(){
    // atomize naturally fit here
    return new AtomizeFunction(true);
    }
	  

	@Override
	public PalItem evaluate(XTCxqueryContext context)
	throws XTCexception {
		PalItem param = this.palArguments[0];

		// return empty sequence
		if (param.isEmptySequence())
		{
			// The empty sequence is returned unchanged instead of an empty string.
			return param;
		}
		// iterate over tuple sequences
		if ( param instanceof PalTupleSequence)
		{
			PalTupleSequence tupleSeq = (PalTupleSequence)param;
			Iterator<PalTuple> tupleIt = tupleSeq.iterator();

			PalTupleSequence returnSeq = new PalTupleSequence();

			while(tupleIt.hasNext())
			{
				PalTuple tuple = tupleIt.next();
				// Items are atomized with DataFunction.atomize and the value is turned into a string.
				if (tuple.isSingletonTuple())
					returnSeq.appendToSequence(new PalString(DataFunction.atomize(context, tuple.getSingletonItemFromTuple()).toString("").toString()));
				else
					throw new XTCexception("DataFunction [evaluate] only operates on singleton tuples; found " + tuple.toString(""));
			}
			// A one-tuple result is unwrapped to its bare item, so a single value is not returned
			// inside a sequence.
			if (returnSeq.isSingletonSequence())
				return returnSeq.getFromSequence(0).getSingletonItemFromTuple();
			else
				return returnSeq; 
		}
		// else it is a single item
		else
		{

			return new PalString(DataFunction.atomize(context, param).toString("").toString());
		}
	}
}
