package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * PalFunction representing the built-in function one-or-more()
 */
public class OneOrMoreFunction extends AbstractBuiltInFunction implements Function{

	  XTCxqueryType returnType;
  	/** Constructor */
	  public OneOrMoreFunction() {
	    super();
	    
	    this.functionName="fn:one-or-more";
	    this.numberOfParameters = 1;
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
	  
	    if ( this.argumentTypes.length == 0)
	    {
	    	returnType = new XTCxquerySequenceType();
	    	return returnType;
	    }
	    
	    // The argument's static type passes through unchanged, since the function only checks
	    // cardinality at run time.
	    return this.argumentTypes[0];
  }

  @Override
public PalItem evaluate(XTCxqueryContext context)
throws XTCexception {
	// cover the NULL case if it occurs
	PalItem arg = this.palArguments[0];
	// A null argument is treated like an empty sequence and rejected.
	if (arg == null)	{
    throw new XTCexception("OneOrMoreFunction [evaluate] sequence has zero items");
	}
	
	// tuple sequences need at least one item
	if (arg instanceof PalTupleSequence){
		// Only tuple sequences are size-checked; any other non-null item counts as one item and is
		// returned.
		if (((PalTupleSequence)arg).sequenceSize() < 1)
			throw new XTCexception("OneOrMoreFunction [evaluate] sequence has zero items");
	}
	return arg;
}

}
