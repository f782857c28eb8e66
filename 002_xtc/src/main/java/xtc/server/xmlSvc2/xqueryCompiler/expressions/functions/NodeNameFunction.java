/*
 * Implements fn:node-name: stored element and attribute nodes map to a PalString of their name,
 * atomic items pass through, and other items are rejected. getStaticType derives the result type
 * from the argument type and stores it in returnType. evaluate applies atomize to each singleton
 * tuple of a tuple sequence, or to a lone item, and unwraps a one-tuple result into its item.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalAbstractConstructedNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * PalFunction representing the built-in function fn:node-name
 */
public class NodeNameFunction extends AbstractBuiltInFunction implements Function{

	  /**
	   * Null after construction; each branch of getStaticType that returns a type also stores it
	   * here.
	   */
	  XTCxqueryType returnType;
	  
	/** Constructor */
	  public NodeNameFunction() {
	    super();
	    
	    this.functionName="fn:node-name";
	    this.numberOfParameters = 1;
	    returnType = null;
	  }

	  /**
	   * Returns the result type of this function.
	   * @return The result type of this function during static analysis. 
	   * @throws XTCexception if the static check fails.
	   */
	  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception{
		    // A surplus argument only records a diagnostic; the first argument type still decides
		    // the result.
		    if(this.argumentTypes.length > 1)//error
		    {
		      XTCdiagMgr.addException(25,14,"Static error: Call to function " + this.functionName 
		          + " with wrong number of arguments (" + this.argumentTypes.length + ")");
		    }
		  
		    // With no argument types the default sequence type is returned before argumentTypes[0]
		    // would be read.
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
		    	// A sequence or choice argument may yield several names, so the result is a
		    	// sequence type wrapping the item type used for a single item.
		    	returnType = new XTCxquerySequenceType(new XTCxqueryItemType(10), 2);
		    	return returnType;
		    }
		    else
		    {
		      // Any other argument type records a diagnostic and falls through to return null.
		      XTCdiagMgr.addException(25,15,"Function " + this.functionName 
				    		+ " called with wrong parameter types. Found " + argType.toString() + ".");
		    }
		    
		    return null;
	  }

  @Override
   public boolean isSeqToItemConvertible(){
    return true;
    }
	  
	  /**
	   * Each call builds a new AtomizeFunction(true) for the sequence-to-item conversion that
	   * isSeqToItemConvertible reports as possible.
	   */
	  @Override
   public Function seqToItemConversion(){
    // atomize naturally fit here
    return new AtomizeFunction(true);
  }
	  
	  private static PalItem atomize(XTCxqueryContext context, PalItem item) throws XTCexception
	  {
		  // Constructed nodes are tested first and always rejected, before the atomic check.
		  if (item instanceof PalAbstractConstructedNode)
		  {
			  throw new XTCexception("NodeNameFunction [atomize] atomization for constructed nodes not implemented yet");
		  }
		  else if (item instanceof PalAtomic)
		  {
			  return item;
		  }
		  // take the name of the underlying node 
		  else if (item instanceof XTCdbNode)
		  {
			  XTCdbNode nodeItem = (XTCdbNode)item;
			  switch(nodeItem.getType())
			   {
			   	// Element and attribute share one branch through fall-through.
			   	case XTCnode.NODETYPE_ELEMENT:
			   	case XTCnode.NODETYPE_ATTRIBUTE:
			   	{
			   	  // select name as a string!
			   	  return new PalString(((XTCnode)nodeItem).getName());
			   	}
			   	// any other node type throws an exception.
			   	default:
			   		// Every other type of stored node aborts the call.
			   		throw new XTCexception("NodeNameFunction [atomize] could not cast descendant element to text node");
			   }
		  }
		  else
		  {
			  throw new XTCexception("NodeNameFunction [atomize] unsupported item type: " + item.getClass().getSimpleName());
		  }
	  }
	  
	  @Override
	  public PalItem evaluate(XTCxqueryContext context) throws XTCexception {
		  PalItem param = this.palArguments[0];
		  
		  // return empty sequence
		  if (param.isEmptySequence())
		  {
			  // An empty sequence is returned as it is, so no names are produced.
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
				  // A tuple with more than one item aborts the whole call, even after earlier
				  // names were collected.
				  if (tuple.isSingletonTuple())
					  returnSeq.appendToSequence(atomize(context, tuple.getSingletonItemFromTuple()));
				  else
					  throw new XTCexception("NodeNameFunction [evaluate] only operates on singleton tuples; found " + tuple.toString(""));
			  }
			  // A single stored element named a yields the PalString a itself, not a sequence
			  // holding one tuple.
			  if (returnSeq.isSingletonSequence())
				  return returnSeq.getFromSequence(0).getSingletonItemFromTuple();
			  else
				  return returnSeq; 
		  }
		  // else it is a single item
		  else
		  {
			  return atomize(context, param);
		  }
	  }
}
