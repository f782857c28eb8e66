package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * PalFunction representing the pseudo-built-in function position()
 *
 */
public class PositionFunction extends AbstractBuiltInFunction implements Function{

	  XTCxqueryType returnType;
	  
  	/** Constructor */
	  public PositionFunction() {
	    super();
	    
	    this.functionName="xtc-fn:position";
	    this.numberOfParameters = 1;
	  }

	  /**
	   * Not available for this internal function.
	   * @throws XTCexception always
	   */
	  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception{
		    // Internal functions have no static type; reaching this in static analysis is an
		    // error.
		    throw new XTCexception("PositionFunction [getStaticType] not allowed for internal functions.");
	  }


  
 /**
  * Appends the position (starting at 1) to each tuple of the given PalTupleSequence.
* @param context The context
* @return The PalItem regarding the output of this internal function
* @throws XTCexception if the input was not produced by a group by operator
	  */
	  @Override
	  public PalItem evaluate(XTCxqueryContext context)
			  throws XTCexception {
		  PalItem arg = this.palArguments[0];
		  // An empty sequence comes back unchanged, with no positions added.
		  if (arg.isEmptySequence())
			  return arg;
		  
		  if (arg instanceof PalTupleSequence)
		  {
			  PalTupleSequence argSeq = (PalTupleSequence)arg;
			  PalTupleSequence result = new PalTupleSequence();
			  // Positions start at 1: three tuples get 1, 2 and 3 appended as a new last item.
			  int c = 1;
			  for (PalTuple tuple : argSeq)
			  {
				  result.appendToSequence(tuple.addItemToTuple(new PalInteger(c)));
				  c++;
			  }
			  return result;
		  }
		  // all other cases don't make any sense at all
		  else
		  {
			  // A bare item is rejected because positions can only be attached to tuples.
			  throw new XTCexception("The following item was not produced by a group by operator: " + arg);
		  }
			  
	  }
	  


}
