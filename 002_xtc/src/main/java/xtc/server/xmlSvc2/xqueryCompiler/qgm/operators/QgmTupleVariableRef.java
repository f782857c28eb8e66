package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Refers to one attribute of a tuple variable's input: either an output expression position
 * selected by projectionMask, or context position/size chosen by contextMode.
 */
public class QgmTupleVariableRef extends AbstractQgmOperator implements QgmOperator
{
	/**
	 * POS selects the context position attribute, LAST the context size attribute of the input
	 * projection specification.
	 */
	public enum ContextMode {POS, LAST};
	
	/************************************************************************
	 * Member Variables
	 ************************************************************************/

	// the tuple variable to which this operator refers 
	protected QgmTupleVariable tupleVariable;
	
	// If tuple variable is context item $fn_dot, context mode describes whether position or last should be taken
	protected ContextMode contextMode; 
	
	// specifies which attribute of the input tuple variable this tuple variable ref corresponds to 
	// can be the position of an expression in the output list of the projection specification
	// or the cardinalty of the input of the tuple variable
	protected int projectionMask = -1;
	
	// a tuple variable reference might be rewritten to point to 'ppds' or it might be eliminated by rewrite rules
	// set this bool to true so that the tupleVariableRefToTupAccessOp rule does not rewrite this operator into a pal access operator
	// -> contextItem or context (last) in a complex expression (qgm tree as input operator for a njn, p..., or some udf) is stripped from the qgm tree but an empty qgm
	//    tree is left; if this empty qgm tree is rewritten into pal, we generate problems because no 'ppds' operator will be generated and all operators have to be 
	//    connected with tup access operators
	protected boolean wasContextRef = false;
		
	/************************************************************************
	 * Construction / Initialization
	 ************************************************************************/
	
	public QgmTupleVariableRef(QgmTranslationContext context)
	{
		this.tupleVariable = null;
		this.contextMode = null;
		// The field initializer sets -1, but every constructor overwrites it with 0 or a given
		// mask, so -1 only arises through a setter.
		this.projectionMask = 0;
	}

	// used by qgm tuple ref expressions to generate pal tup access where context item or context value is accessed
	public QgmTupleVariableRef(QgmTupleVariable tupleVariable, ContextMode mode) throws XTCexception
	{
		this.tupleVariable = tupleVariable;
	    // Registering as a correlated operator gives the tuple variable a back pointer, so it can
	    // update this ref when its variable or mask changes.
	    this.tupleVariable.addCorrelatedOperator(this);
	    this.contextMode = mode;
	    this.projectionMask = 0;
	}

	// used by qgm tuple ref expressions
	public QgmTupleVariableRef(QgmTupleVariable tupleVariable) throws XTCexception
	{
		this.tupleVariable = tupleVariable;
	    this.tupleVariable.addCorrelatedOperator(this);
	    this.contextMode = null;
	    this.projectionMask = 0;
	}
		
	// used by qgm tuple ref expressions
	public QgmTupleVariableRef(QgmTupleVariable tupleVariable, int projectionMask) throws XTCexception
	{
		this.tupleVariable = tupleVariable;
	    this.tupleVariable.addCorrelatedOperator(this);
	    this.contextMode = null;
	    this.projectionMask = projectionMask;
	}
	
	// used during qgm clone
	public QgmTupleVariableRef(QgmTupleVariable tupleVariable, ContextMode mode, int projectionMask) throws XTCexception
	{
		this.tupleVariable = tupleVariable;
	    this.tupleVariable.addCorrelatedOperator(this);
	    this.contextMode = mode;
	    this.projectionMask = projectionMask;
	}
	
	/************************************************************************
	 * Abstract Defined Functions
	 ************************************************************************/

	// sometimes in rewrite rules it's necessary to get access to projection spec of input operator of referencing tuple variable
	public QgmTupleVariableRef getSourceTupVarRefInInputProjSpec() throws XTCexception
	{
		// While wasContextRef is false, a context mode ref points at no output expression, so
		// there is no source to return.
		if (!wasContextRef)
		{
			if (contextMode != null) return null;
		}
		
		QgmProjectionSpecification outputProjSpec = tupleVariable.getInput().getProjectionSpecification();
		if(outputProjSpec == null) return null;
		// Inputs whose projection provides context size or position return null here instead of
		// being resolved by index.
		if(outputProjSpec.getContextSize() || outputProjSpec.getContextPosition()) return null;
		
		ArrayList<QgmExpression> outputExpressions = outputProjSpec.getOutputExpressions();
		if(outputExpressions.size() == 0) return null;
		
		// projectionMask indexes the output expressions; a mask at or past the list size throws
		// instead of returning null.
		if(outputExpressions.size() > projectionMask)
		{
			QgmExpression expr = outputExpressions.get(projectionMask);
			
			if(expr.getTupleVariableRefs().size() == 0) return null;
			// Only the first tuple variable ref of the selected expression is returned; any
			// further refs are ignored.
			return expr.getTupleVariableRefs().get(0);
		}
		else
			throw new XTCexception("QgmTupleVariableRef [getSourceTupleVariable] projection mask does not fit to projection specification of input operator");
	}	
	
	public ContextMode getContextMode()
	{
		// Once a ref is marked as a former context ref, callers see it as a plain attribute ref
		// with no context mode.
		if (wasContextRef) return null;
		return contextMode;
	}
	
	// generates pal for an expression of QGM
	public PalTupleAccessOperator getTupleAccessOperator(XTCxqueryContext context, PalTupleGenerator generator) throws XTCexception
	{
		if (!wasContextRef)
		{
			if ( contextMode != null)
			{
				// In context mode the mask is overwritten from the input projection spec, so it
				// has to be set before the access operator is built.
				if (contextMode == ContextMode.LAST) projectionMask = tupleVariable.getInput().getProjectionSpecification().getIndexOfContextSizeAttributeField();
				if (contextMode == ContextMode.POS) projectionMask = tupleVariable.getInput().getProjectionSpecification().getIndexOfPosAttributeField();
			}
		}
		
		if(this.correlatedInput != null)
		{
		  // With a correlated input the access goes through the first tuple generator of the
		  // housing operator, so join-like operators with several generators resolve to that first
		  // one only.
		  PalTupleGenerator palTupleGen = 
		           correlatedInput.getHousingOperator().getTupleGenerators().get(0);
		      
		  // for non-join operators, just take the first tuple generator - shouldn't be a problem
		  return new PalTupleAccessOperator(context, palTupleGen, this.projectionMask);  
		}
		else
		{
			// are we under a tuple generator (then we need the input position of the tuple variable)
  		  	int inputPos = tupleVariable.getInputOperatorPosition();
  		  	// -1 means the tuple variable has no input operator position, so no access operator
  		  	// can be built.
  		  	if(inputPos == -1)	throw new XTCexception("No input operator position found for tuple variable " + tupleVariable.getId());
    		  	
  		  	// are we under a multi joined operator (multiple input attributes)
  		  	int mask = projectionMask;
  		  	if(generator != null)
  		  	{
  		  		if (generator instanceof PalEagerTupleGenerator)
  		  		{
  		  			// Under an eager generator the access position comes from the tuple variable,
  		  			// while projectionMask is still passed as the attribute.
  		  			mask = tupleVariable.getTupleAccessPosition();
  		  		}
  		  	}
  		  	
  		  	return new PalTupleAccessOperator(context, inputPos, mask, projectionMask, generator);
		}
	}
	
	public PalTupleAccessOperator getTupleAccessOperator(XTCxqueryContext context, QgmHtjNode htjNode) throws XTCexception
	{
		// are we under a tuple generator (then we need the input position of the tuple variable)
		// we under the htj node, so index is 0 (single tuple generator under single input port)
		int inputPos = 0;
		
		// Casts the tuple variable to QgmHtjNode, so this overload only works when the referenced
		// variable is one.
		int tupAccessPos = ((QgmHtjNode)tupleVariable).getTupleAccessPosition(htjNode);
		if(tupAccessPos == -1)
			throw new XTCexception("Could not find tuple access position of " + getTupleVariable().getId() + " under " + htjNode);
		
		return new PalTupleAccessOperator(context, inputPos, tupAccessPos, projectionMask, null);
	}
	
	@Override
	public Matchable clone(CloningContext cloningContext, boolean deep) throws XTCexception
	{
		if(tupleVariable == null)
			throw new XTCexception("QgmTupleVariableRef [shallowClone] tuple variable may not be null");
		
		// Passes contextMode and projectionMask through unchanged; the constructor registers the
		// clone on the cloned tuple variable.
		QgmTupleVariableRef clone = new QgmTupleVariableRef((QgmTupleVariable) tupleVariable.clone(cloningContext, deep), contextMode, projectionMask);
		cloningContext.putTupleVariableRef(clone);
		
		// The constructor resets wasContextRef to false, so the flag has to be copied explicitly.
		clone.setWasContextRef(wasContextRef);
		return clone;		
	}
	
	public boolean isDefined()
	{
		return (tupleVariable != null);
	}
	
	// used during qgm construction
	public void setTupleVariable(QgmTupleVariable tupleVariable, int attributeMask, QgmTranslationContext context) throws XTCexception
	{
		// Only fills in an undefined ref; it does not register a correlated operator, unlike
		// resetTupleVariable.
		if(this.tupleVariable != null)
			throw new XTCexception("QgmTupleVariableRef [setTupleVariable] internal tuple variable is not null (use resetTupleVariable instead).");
			
		this.tupleVariable = tupleVariable;
		this.projectionMask = attributeMask;
	}
	
	// used by rewrite rules
	public void resetTupleVariable(QgmTupleVariable tupleVariable, int mask) throws XTCexception
	{
		this.tupleVariable = tupleVariable;
		this.tupleVariable.addCorrelatedOperator(this);
		this.projectionMask = mask;
		// Rebinding clears wasContextRef so the ref can be turned into a pal access operator
		// again.
		this.wasContextRef = false;
	}

	public void resetTupleVariable(QgmTupleVariable tupleVariable, ContextMode mode) throws XTCexception
	{
		this.tupleVariable = tupleVariable;
		this.tupleVariable.addCorrelatedOperator(this);
		// Mask 0 is a placeholder; getTupleAccessOperator replaces it from the context mode.
		this.projectionMask = 0;
		this.contextMode = mode;
		this.wasContextRef = false;
	}

	// this is an interface function to indicate that the correlated info is changed
	// sub operators that contain tupleRefs for which the correlated info has to be altered get informed through the following function call
	@Override
	public void setCorrelatedInput(QgmTupleVariable input, int mask) throws XTCexception
	{
		// Changing the mask alters the signature, so the modification is signalled before the
		// fields change.
		signalModification();
		
		this.tupleVariable = input;
		this.projectionMask = mask;
	}
		
	public void resetCorrelatedInput(QgmTupleVariable input) throws XTCexception
	{
		signalModification();
		
		this.tupleVariable = input;
	}
	
	@Override
	public int getCorrelatedInputMask()
	{
		return projectionMask;
	}
	
	public QgmTupleVariable getTupleVariable()
	{
		return tupleVariable;
	}
		
	public int getProjectionMask()
	{
		return projectionMask;
	}
	
	public void setProjectionMask(int mask)
	{
		this.projectionMask = mask;
	}	
	
	public boolean projectionMaskEquals(int projectionMask)
	{
		return this.projectionMask == projectionMask;
	}
	
	// this overwrites the function in abstract qgm operator
	@Override
	public void setCorrelatedInput(QgmTupleVariable corIn) throws XTCexception
	{
		this.tupleVariable = corIn;
		// Unlike the other setters, this also sets correlatedInput, which switches
		// getTupleAccessOperator to the housing operator's generator.
		this.correlatedInput = corIn;
		
		// set reverse pointer so that correlated info can be re-established if either mask or var changed 
		corIn.addCorrelatedOperator(this);
	}
	
	public boolean equals(int tupVarId, int attributeId)
	{
		// Throws NullPointerException if the ref is not defined yet.
		if(tupleVariable.getId() != tupVarId) return false;
		return projectionMask == attributeId;
	}
	
	@Override
	public QgmTupleVariable getCorrelatedInput() throws XTCexception
	{
		return tupleVariable;
	}
	
	@Override
	public StringBuilder getSignature() throws XTCexception
	{
		// if signature is already set return it
		if(signature != null) return signature;
		
		signature = new StringBuilder();
		signature.append("X");
		// -1 marks a missing tuple variable, e.g. "X-1" followed by the mask.
		int tupleVarPos = -1;
		if(tupleVariable != null) tupleVarPos = tupleVariable.getInputOperatorPosition();
		signature.append(tupleVarPos);
		
		// Masks 0 and -1 print as empty, so mask 0 and mask -1 give the same signature, e.g. "X2"
		// for both.
		if (contextMode == null) signature.append(getProjectionMaskAsString());
		else signature.append(contextMode);
		
		return signature;
	}
	
	@Override
	public String toXmlString(String prefix)
	{
	    String tupleId = "-1";
		if(tupleVariable != null)
			tupleId = String.valueOf(tupleVariable.getId());
		
		if (contextMode == null) return (prefix +
						"<qgmTupleVariableRef idref=\"" + tupleId + "\"" +
						" projectionMask=\"" + getProjectionMaskAsString() + "\"/>");
		else return (prefix +
				"<qgmTupleVariableRef idref=\"" + tupleId + "\"" +
				" mode=\"" + (contextMode==ContextMode.POS?"pos":"contextSize") + "\"/>");
	}
	
	@Override
	public String toDotString(String prefix, DotTranslationContext dotContext)
	{
	    String dotString = "";
	    
		String outputStyle = "shape=diamond,height=0.3,witdth=0.05";
		
	    // A ref with neither variable nor mode, as after the translation context constructor, is
	    // drawn as a "dummy" node.
	    if(tupleVariable == null && contextMode == null)
	    {
	    	String id = dotContext.getNewNodeId();
	    	dotContext.setCurrentRootId(id);
	    	dotString += prefix + id + " [" + outputStyle + ",label=\"dummy\"];\n";	
	    }
	    else if (contextMode != null)
	    {
	    	String mode = (contextMode == ContextMode.POS) ? "cp" : "cs";
		    String id = dotContext.getNewNodeId();
	    	dotContext.setCurrentRootId(id);
	    	dotString += prefix + id + " [" + outputStyle + ",label=\"" + mode + "\"];\n";
	    	
		    if(tupleVariable instanceof QgmHtjNode)
		    {
		    	// The current root id is saved so drawing the htj node does not change the root
		    	// seen by the caller.
		    	String oldRoot = dotContext.getCurrentRootId();
		    	dotString += prefix + ((QgmHtjNode) tupleVariable).toDotString(prefix, dotContext);
		    	dotContext.addEdge(id + " -> " + dotContext.getCurrentRootId());
		    	dotContext.setCurrentRootId(oldRoot);
		    }
		    else
		    {
		    	dotContext.addEdge(id + " -> " + "tupvar" + tupleVariable.getId());
		    }
	    }
	    else
	    {
		    String id = dotContext.getNewNodeId();
	    	dotContext.setCurrentRootId(id);
	    	dotString += prefix + id + " [" + outputStyle + ",label=\"" + getProjectionMaskAsString() + "\"];\n";

		    if(tupleVariable instanceof QgmHtjNode)
		    {
		    	String oldRoot = dotContext.getCurrentRootId();
		    	dotString += prefix + ((QgmHtjNode) tupleVariable).toDotString(prefix, dotContext);
		    	dotContext.addEdge(id + " -> " + dotContext.getCurrentRootId());
		    	dotContext.setCurrentRootId(oldRoot);
		    }
		    else if((parent instanceof QgmTupleVariable))
		    {
		    	dotContext.addEdge(id + " -> " + "tupvar" + tupleVariable.getId() + " [label=\"\",style=\"dotted\"]");
		    }
		    else
		    {
		    	dotContext.addEdge(id + " -> " + "tupvar" + tupleVariable.getId() + " [label=\"\"]");
		    }
	    }
	    
	    return dotString;
	}

	@Override
	public String toString()
	{
		// Throws NullPointerException if no tuple variable is set.
		if (contextMode == null) return new String(tupleVariable.getId() + "[" + projectionMask + "]");
		else return new String(tupleVariable.getId() + "[" + ((contextMode == ContextMode.POS) ? "pos" : "last") + "]");
	}
	
	/************************************************************************
	 * Internal Methods
	 ************************************************************************/
	
	private String getProjectionMaskAsString()
	{
		// Both 0 and -1 render as an empty string, so the first attribute and an unset mask look
		// the same.
		if(projectionMask == -1 || projectionMask == 0) return "";
		return String.valueOf(projectionMask);
	}

	public QgmExpression getContainingExpression() throws XTCexception
	{
		Matchable parent = getParent();
		// Skips enclosing xquery expressions to reach the nearest non-expression ancestor.
		while(parent != null && parent instanceof XTCxqueryExpression)
		{
			parent = parent.getParent();
		}
		
		if(parent instanceof QgmExpression)
			return (QgmExpression) parent;
		
		return null;
	}

	public void setContextMode(ContextMode mode)
	{
		// A null mode does not clear contextMode; it only sets wasContextRef, and getContextMode
		// then reports null.
		if (mode == null) wasContextRef = true;
		else contextMode = mode;
	}
	
	@Override
	public boolean isEqual(Matchable m) throws XTCexception
	{
		if(!(m instanceof QgmTupleVariableRef)) return false;
		QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef) m;
		
		// if independent of nullability they are not equal then obviously the operators are not the same too
		if (!(true
				&& (tupleVariable == null ? tupVarRef.getTupleVariable() == null : tupleVariable.getId() == tupVarRef.getTupleVariable().getId())))
			return false;
		
		if (!(true
				&& (contextMode == null ? tupVarRef.getContextMode() == null : contextMode.equals(tupVarRef.getContextMode()))))
			return false;

		if (projectionMask != tupVarRef.getProjectionMask()) return false;
		return true;		
	}
	
	public boolean wasContextRef()
	{
		return wasContextRef;
	}
	
	public void setWasContextRef(boolean flag)
	{
		wasContextRef = flag;
	}
}
