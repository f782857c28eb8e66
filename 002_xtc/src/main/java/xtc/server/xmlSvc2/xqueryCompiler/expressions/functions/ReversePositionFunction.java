/*
 * Builds, from a tuple sequence, a new sequence in reverse order whose tuples each carry an extra
 * PalInteger position. getStaticType always throws, so this internal function gets no static type.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * PalFunction representing the internal function xtc-fn:reverse-position
 */
public class ReversePositionFunction extends AbstractBuiltInFunction implements Function{

	  XTCxqueryType returnType;
	 

  	/** Constructor */
	  public ReversePositionFunction() {
	    super();
	    
	    this.functionName="xtc-fn:reverse-position";
	    this.numberOfParameters = 1;
	  }
	  
	  /**
	   * Not available for this internal function.
	   * @throws XTCexception always
	   */
	  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception{
		    throw new XTCexception("ReversePositionFunction [getStaticType] not allowed for internal functions.");
	}

	@Override
	public PalItem evaluate(XTCxqueryContext context)
			throws XTCexception {
		PalItem arg = this.palArguments[0];
		
		// An empty sequence is returned unchanged before the type check, so it never reaches the
		// exception below.
		if (arg.isEmptySequence())
			return arg;
		// Any non-empty argument that is not a tuple sequence, such as a lone item, is rejected.
		if (arg instanceof PalTupleSequence)
		{
			PalTupleSequence argSeq = (PalTupleSequence)arg;
			PalTupleSequence result = new PalTupleSequence();
			
			// last tuple first, each extended by its position counted from the end
			for (int i=argSeq.getSize()-1;i>=0; i--)
			{
				PalTuple t = argSeq.getFromSequence(i);
				// With tuples A, B, C and both size calls giving 3, i runs 2, 1, 0 and yields C
				// with 1, B with 2, A with 3.
				PalTuple t1 = t.addItemToTuple(new PalInteger(argSeq.sequenceSize() - i));
				result.appendToSequence(t1);
			}
			
			return result;
		}
		else
			throw new XTCexception("The following item was not produced by a group by operator: " + arg);
	}
}
