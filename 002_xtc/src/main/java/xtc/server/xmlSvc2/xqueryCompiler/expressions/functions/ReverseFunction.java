package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * PalFunction representing the internal function xtc-fn:reverse
 */
public class ReverseFunction extends AbstractBuiltInFunction implements Function{

	  XTCxqueryType returnType;
	  
	  
  	/** Constructor */
	  public ReverseFunction() {
	    super();
	    
	    this.functionName="xtc-fn:reverse";
	    this.numberOfParameters = 1;
	  }


	  /**
	   * Not available for this internal function.
	   * @throws XTCexception always
	   */
	  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception{
	    // this internal function should never be called in the static analysis
	    throw new XTCexception("ReverseFunction [getStaticType] not allowed for internal functions.");
	}

	@Override
	public PalItem evaluate(XTCxqueryContext context)
			throws XTCexception {
		PalItem arg = this.palArguments[0];
		
		if (arg.isEmptySequence())
			return arg;
		
		if (arg instanceof PalTupleSequence)
		{
			PalTupleSequence argSeq = (PalTupleSequence)arg;
			PalTupleSequence result = new PalTupleSequence();
			
			// Copies the tuple references from last to first into a new sequence; the input
			// sequence is left in its order.
			for (int i=argSeq.getSize()-1;i>=0; i--)
			{
				result.appendToSequence(argSeq.getFromSequence(i));
			}
			return result;
		}
		// singleton sequences reverse to themself
		else
			return arg;
		
	}
}
