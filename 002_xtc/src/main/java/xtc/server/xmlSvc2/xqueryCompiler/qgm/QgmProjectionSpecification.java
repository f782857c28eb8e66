package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.TupVarIdComparator;

/**
 * Representation of the projection specification of an operator.
 * It governs the fields of the result set of the enclosing operator. This
 * encapsulation takes care of the projection specification field
 * and the output specification field of the value based operator
 * definition.
 */
public class QgmProjectionSpecification implements QgmVertex {
	
	/** True if the projection fields delivers positional information if any were set by one the 
	 * tuple variable scans. */
	private boolean contextPosition = false;

	/** True if the projection delivers context size information if any were set by one of the 
	 * tuple variable scans. */
	private boolean contextSize = false;
	
	/** True if duplicates should be eliminated during result generation. */
	private boolean distinctDocOrder = false; 
	
	/** Expressions  representing the list of output fields considered  in this projection
	 * specification. */
	private ArrayList<QgmExpression> outputExpressions; 

	/** True if this operator (and the correlated paths) may return nodes from the input set
	 * of correlated paths. */
	private boolean returnsFromCorrelatedInput = false;

	/** Encodes the order of the output expressions. */
	private int[] outputOrdering;

	/** Cached signature of this projection specification. For signature generation, see
	 * {@link #getSignature()} */
	private StringBuilder signature;

	/** Parent node of this projection specification. */
	private Matchable parent;

	/** Used in the rule processing to force a sub graph retraversal. */
	private boolean retraverse = false;
	
	/** Empty constructor. */
	public QgmProjectionSpecification() {
		outputExpressions = new ArrayList<QgmExpression> ();
	}
	
	/**
	 * Constructor.
	 * 
	 * Note: Used in cloning only.
	 * 
	 * @param contextPosition True if pos attribute is set.
	 * @param contextSize True if size attribute is set.
	 * @param distinctDocOrder If true, the enclosed operator will put out
	 * 				           distinct documents in document order.
	 * @param outputExpressions ArrayList of QgmExpressions.
	 * @param returnsFromCorrelatedInput True if this projection specification
	 * 				returns from the correlated inputs.
	 */
	public QgmProjectionSpecification (
			boolean contextPosition, boolean contextSize, boolean distinctDocOrder,
			ArrayList<QgmExpression> outputExpressions, boolean returnsFromCorrelatedInput) {
		this.contextPosition = contextPosition;
		this.contextSize = contextSize;
		this.distinctDocOrder = distinctDocOrder;
		this.outputExpressions = outputExpressions;
		
		// set parent
		for (QgmExpression expr : outputExpressions)
			expr.setParent(this);
		
		this.returnsFromCorrelatedInput = returnsFromCorrelatedInput;
	}
	
	/**
	 * Returns true if one of the outputExpressions refer to the
	 * positional function.
	 * @return True if the position() function is referenced in 
	 * 				one of the output fields.
	 */
	public boolean hasPositionFunction() {
		for (QgmExpression expr : outputExpressions)
			if (hasPositionFunction(expr))
				return true;
		return false;
	}

	/**
	 * Returns true if one of the outputExpressions refer to the
	 * last() function. 
	 * @return True if the last() function is referenced in 
	 * 				one of the output fields.
	 */
	public boolean hasLastFunction() {
		for (QgmExpression expr :outputExpressions) {
			// The check for a function call at the top of the expression is repeated in the
			// private helper, so a non-call expression never counts here.
			if (expr.getExpression() instanceof XTCxqueryFunctionCall && hasLastFunction(expr))
				return true;
		}
		return false;
	}

	
	/**
	 * Returns true if the last() function is referenced by the
	 * passed expression.
	 * @param expr QgmExpression
	 * @return True if the last() function is referenced by the
	 * 			     passed expression.
	 */
	private boolean hasLastFunction(QgmExpression expr) {
		if (expr.getExpression() instanceof XTCxqueryFunctionCall) {
			XTCxqueryFunctionCall funCall = (XTCxqueryFunctionCall) expr.getExpression();
			if (funCall.getFunctionName().equals("xtc-fn:position")
					|| funCall.getFunctionName().equals("xtc-fn:reverse-position")) {
				// Only the first argument of position() or reverse-position() is checked for a
				// nested last() call. Deeper nesting is not found.
				QgmOperator posArg = funCall.getQgmArguments().get(0);
				if (posArg instanceof XTCxqueryFunctionCall) {
					funCall = (XTCxqueryFunctionCall) posArg;
					if (funCall.getFunctionName().equals("xtc-fn:last"))
						return true;
				}
			}
			else if (funCall.getFunctionName().equals("xtc-fn:last"))
				return true;
		}
		return false;		
	}
	/** Returns true if the positional function is referenced by the
	 * passed expression.
	 * @param expr QgmExpression
	 * @return True if the position() function is referenced by the
	 * 			     passed expression.
	 */
	private boolean hasPositionFunction(QgmExpression expr) {
		if (expr.getExpression() instanceof XTCxqueryFunctionCall) {
			XTCxqueryFunctionCall funCall = (XTCxqueryFunctionCall) expr.getExpression();
			if (funCall.getFunctionName().equals("xtc-fn:position")
					|| funCall.getFunctionName().equals("xtc-fn:reverse-position"))
				return true;
		}
		return false;
	}
	
	public Matchable clone (CloningContext cloneState, boolean reuseMetadata) throws XTCexception {
		// Output expressions are cloned one by one, and the constructor re-parents the clones. The
		// output ordering, parent and cache are not carried over.
		ArrayList<QgmExpression> outExpr = new ArrayList<QgmExpression> (outputExpressions.size ());
		for (QgmExpression expr : outputExpressions) {
			outExpr.add ((QgmExpression) expr.clone(cloneState, reuseMetadata));
		}
		return new QgmProjectionSpecification (
				contextPosition, contextSize, distinctDocOrder, 
				outExpr, returnsFromCorrelatedInput);
	}
	
	/**
	 * Notify the projection specification that the inner structure of the
	 * projection specification changed. This method cleans the interal
	 * cache, that is also used in the pattern matching rule engine.
	 */
	public void signalModification () {
		signature = null;
	}
	
	/**
	 * Merges the passed QgmProjectionSpecification into this.
	 * @param projSpecToMerge QgmProjectionSpecification to merge into this
	 * 						  specification
	 * @throws XTCexception 
	 */
	public void mergeForSelectFusion (QgmProjectionSpecification projSpecToMerge) throws XTCexception {
		// The cached signature is cleared before any check, so it is rebuilt even if the merge
		// then throws partway through.
		signalModification();
		if (projSpecToMerge.returnsFromCorrelatedInput ())
			throw new XTCexception ("QgmProjectionSpecification [merge] Projection specification to merge returns from correlated input.");
		if (projSpecToMerge.getDistinctDocOrder())
			this.distinctDocOrder = true;
		// Only one of the two merged specifications may carry the position flag. When both carry
		// it, the merge throws, and any flags already merged in this call stay set.
		if (projSpecToMerge.getContextPosition()) {
			if (this.contextPosition)
				throw new XTCexception ("QgmProjectionSpecification [merge] Positional attribute already set.");
			this.contextPosition = true;
		}
		if (projSpecToMerge.getContextSize()) {
			if (this.contextSize)
				throw new XTCexception ("QgmProjectionSpecification [merge] Context size attribute already set.");
			this.contextSize = true;
		}
		
		// output expressions of access operators are not pruned.
		if (this.parent instanceof QgmAccessOp)
			return;
		
		// find out the projection mask and use it
		// to prune the unused output fields of the merged
		// projection specification.
		ArrayList<QgmExpression> merged = projSpecToMerge.getOutputExpressions();
		int[] mergedMask = new int[merged.size()];
		int i = 0;
		for (QgmExpression expr : merged) {
			// Only the first tuple variable reference of each merged expression is read, so every
			// merged output expression needs at least one reference; its projection mask is taken
			// as the position to keep in this specification.
			mergedMask[i] = 
				expr.getTupleVariableRefs().get(0).getProjectionMask();
			i++;
		}
		
		// Use the mask to prune the projeciton output.
		removeOutputExpressionExcept(mergedMask);
	}
	
	/**
	 * Returns true if the projection specification retrieves values
	 * from the correlated path.
	 * @return True if the projection specification retrieves values
	 * 				returnsFromCorrelatedInput.
	 */
	public boolean returnsFromCorrelatedInput() {
		return returnsFromCorrelatedInput;
	}
	
	/**
	 * Returns the position of the tuple variable with the passed ID.
	 * @param id Enumeration value identifying the requested tuple variable.
	 * @return Absolute position of requested tuple variable.
	 * @throws XTCexception 
	 */
	private int getPosOfTupleVariable (int id) throws XTCexception {
		int counter = 0;
		for (QgmExpression expr : outputExpressions) {
			if (expr.containsTupleVariableRef(id))
				return counter;
			counter++;
		}
		return -1;
	}

	/**
	 * Returns the position of the tuple variable with the passed ID and mask.
	 * @param id Enumeration value identifying the requested tuple variable.
	 * @param mask Projection mask of the requested tuple variable.
	 * @return Absolute position of requested tuple variable.
	 * @throws XTCexception 
	 */
	private int getPosOfTupleVariable (int id, int mask) throws XTCexception {
		int counter = 0;
		for (QgmExpression expr : outputExpressions) {
			if (expr.containsTupleVariableRef(id, mask))
				return counter;
			counter++;
		}
		return -1;
	}
	
	/**
	 * Adds the referenced tuple variable to the output expressions
	 * of this projection specification.
	 * Please note: A tuple variable is added to a projection specification
	 * with either all or no fields, depending on the projection mask of the
	 * tuple variable itself.
	 * 
	 * @param qtv QgmTupleVariable
	 * @param projectionMask Projection mask denoting the fields of this tuple
	 * 						 variable contained in the value based operator's
	 * 						 result set.
	 * @return Position of the tuple variable in the result set.
	 * @throws XTCexception
	 */
	public int addPlainTupleVariableReference (QgmTupleVariable qtv, int projectionMask) throws XTCexception {
		if (!containsTupleVariable(qtv.getId(), projectionMask)) {
			// add new referecne 
			// note: determine position based on other tuple extension fields 
			int pos = getTupleSize (true);
			addOutputExpression (new QgmTupleVariableRef(qtv, projectionMask));
			// reset cd - ddo in any case!
			setDistinctDocOrder(false);
			return pos;
		}
		else {
			// get position of the plain reference
			int refPos = getPosOfPlainTupVarRef (qtv.getId(), projectionMask);
			int pos = refPos;

			// count possible functional reference entries in
			// case this one is referenced by a group by 
			// operator to position it properly.
			// Note: We have to do this counting as the group by operator should
			// hide such functional elements!
			if (getParent() instanceof QgmGroupByOp) {
				// Only entries before the plain reference are scanned. Each earlier entry that
				// uses position() or last() adds one hidden field in front of it, so a reference
				// at index 2 behind one position() entry is reported at 3.
				for (int i = 0 ; i < refPos; i++) {
					QgmExpression outExpr = outputExpressions.get(i);
					if (hasPositionFunction(outExpr)) pos++;
					if (hasLastFunction(outExpr)) pos++;
				}
			}
			return pos;
		}
	}
	
	/**
	 * Returns the position of the tuple variable reference if this projection 
	 * specification contains a reference to the passed tuple variable ID. 
	 * @param qtvId ID of the tuple variable.
	 * @param tupleMask Projection mask of the referenced tuple variable.
	 * @return Position of the referenced tuple variable. -1 if not found.
	 * @throws XTCexception
	 */
	public int getPosOfPlainTupVarRef (
			int qtvId, int tupleMask)
	throws XTCexception {
		int pos = getPosOfTupleVariable(qtvId, tupleMask);
		if (pos < 0) return -1;
		else {
			// A position found for the id and mask counts only if that expression is a plain
			// single reference. A composite expression at that position gives -1.
			if (!outputExpressions.get(pos).containsSingleTupleVariableReference())
				return -1;
			else
				return pos;
		}
	}
	
	/**
	 * Returns true if this specification references the tuple variable with the passed
	 * tuple variable identifier.
	 * Note: This function ignores the exact fields referenced from this tuple variable.
	 * @param qtvId Tuple variable identifier.
	 * @return True if the tuple variable is referenced, false otherwise.
	 * @throws XTCexception 
	 */
	public boolean containsTupleVariable (int qtvId) throws XTCexception {
		return (getPosOfTupleVariable(qtvId) >= 0);
	}
	
	/**
	 * Returns true if this specification deliveres the fields of the tuple variable 
	 * encoded in the passed projection mask.
	 * @param qtvId CFlwor tuple variable id.
	 * @param tupleMask Projection mask denoting the referenced fields of the tuple variable.
	 * @return True if the reference exists, false otherwise.
	 * @throws XTCexception 
	 */
	public boolean containsTupleVariable (int qtvId, int tupleMask) throws XTCexception {
		return (getPosOfTupleVariable(qtvId, tupleMask) >= 0);
	}

	/**
	 * Returns true if the projection list of this projection specification
	 * contains single tuple references only.
	 * Note: For evaluation, use {@link #containsSingleTupleVariableReference()} 
	 * as this is false for operators with more than one output field, even if
	 * combined from different qtv references.
	 * @return True if this projection specification references
	 * 			one or more tuple variables bot not composite 
	 * 			expressions.
	 * @throws XTCexception
	 */
	public boolean containsSingleTupleVariableReferences() throws XTCexception {
		for (QgmExpression expr : outputExpressions)
			if (!expr.containsSingleTupleVariableReference())
				return false;
		return true;
	}
	
	/**
	 * Returns true if this specification contains only
	 * one single tuple variable reference as output 
	 * expression.
	 * @return True if the single tuple variable reference is contained
	 * 				false otherwise.
	 */
	public boolean containsSingleTupleVariableReference() {
		// This is false for an empty list or for any list with more than one entry.
		if (outputExpressions.size() != 1) return false;
		else return outputExpressions.get(0).containsSingleTupleVariableReference();
	}
	

	
	/**
	 * Sets the positional attribute for this operator.
	 * 
	 * @param addElement True if the operator delivers positional information.
	 */
	public void setPosAttribute(boolean addElement) {
		contextPosition = addElement;
	}

	/**
	 * Returns true if the enclosed operator sets the positional attribute.
	 * @return True if the operator sets the positional attribute, false otherwise.
	 */
	public boolean hasPosAttribute() {
		return contextPosition;
	}

	
	/**
	 * Sets the context size attribute for this operator.
	 * 
	 * @param addElement True if the operator delivers context size information.
	 */
	public void setContextSizeAttribute(boolean addElement) {
		contextSize = addElement;
	}
	
	/**
	 * Returns true if the enclosed operator sets the context size attribute.
	 * @return True if the operator sets the context size attribute, false otherwise.
	 */
	public boolean hasContextSizeAttribute() {
		return contextSize;
	}
	
	/**
	 * Returns true if the projection field delivers
	 * duplicate elimination on input.
	 * @return True if the field has to remove duplicates.
	 */
	public boolean getDistinctDocOrder() {
		return distinctDocOrder;
	}
	
	/**
	 * Returns true if the tuple variable reference has a
	 * positional attribute.
	 * @return True if the tuple variable contributes a pos value
	 * 			after projecting the value based operator
	 */
	public boolean getContextPosition() {
		return contextPosition;
	}

	/**
	 * Returns true if the tuple variable contributes a context
	 * size attribute after projecting the value based operator
	 * @return True if the tuple variable contributes a cs value
	 * 			after projecting the value based operator
	 */
	public boolean getContextSize() {
		return contextSize;
	}

	/**
	 * Sets or removes the distinctDocOrder flag denoting if duplicates
	 * have to be removed during generation.
	 * @param distinctDocOrder Flag denoting the distinct document order colocation.
	 */
	public void setDistinctDocOrder (boolean distinctDocOrder) {
		this.distinctDocOrder = distinctDocOrder;
	}
	
	/**
	 * Returns the index of the positional attribute of this definition.
	 * Throws an exception if this positional attribute does not exist.
	 * 
	 * @return int Index of the positional field in the
	 * 	      result if existing.
	 */
	public int getIndexOfPosAttributeField () throws XTCexception {
		if (!hasPosAttribute())
			throw new XTCexception ("QgmProjectionSpecification [getIndexOfPosAttributeField] This projection specification does not generate positional information");
		
		// The positional field is taken to be the last field of the full tuple. With two outputs
		// and only position set, the index is 2.
		return getTupleSize (true) -1;
	}

	/**
	 * Returns the index of the context size attribute of this definition.
	 * Throws an exception if this attribute does not exist.
	 * 
	 * @return int Index of the context size field in the
	 * 	      result if existing.
	 */
	public int getIndexOfContextSizeAttributeField () throws XTCexception {
		if (!hasContextSizeAttribute())
			throw new XTCexception ("QgmProjectionSpecification [getIndexOfPosAttributeField] This projection specification does not generate the context size information");
	
		// When both extension fields are present, context size sits just before position. With two
		// outputs and both set, the size is 4, so context size is at index 2 and position at 3.
		if (hasContextSizeAttribute() && hasPosAttribute())
			return getTupleSize (true) - 2;
		else
			return getTupleSize (true) -1;
	}

	
	/**
	 * Sets a flag denoting if output tuples did origin from data found in the 
	 * correlated path.
	 */
	public void setReturnFromCorrelatedInput () {
		returnsFromCorrelatedInput = true;
	}
	
	public void addOutputExpression (QgmOperator expr) throws XTCexception {
		outputExpressions.add (new QgmExpression (expr, this));
	}

	/**
	 * Removes the output expression with the passed
	 * index.
	 * @param position Index position of the expression
	 * 					to remove.
	 * @throws XTCexception 
	 */
	public void removeOutputExpression (int position) throws XTCexception {
		if (position >= outputExpressions.size() || position < 0)
			throw new XTCexception ("QgmProjectionSpecification [removeOutputExpression] index out of bounds: "+position);
		
		// unlink elements and remove element in expression list.
		outputExpressions.get(position).dissolve();
		outputExpressions.remove(position);
	}
	
	/**
	 * Removes all output expressions not referenced within 
	 * the project mask passed as parameter. The output expressions
	 * will be kept in the order described by the mask.
	 * @param projectionMask Absolute positions of output expressions
	 * 		  that should be kept.
	 * @return List with the kept output expressions.
	 * @throws XTCexception 
	 */
	private ArrayList<QgmExpression> removeOutputExpressionExcept(int[] projectionMask) throws XTCexception {
		ArrayList<QgmExpression> result = new ArrayList<QgmExpression> (projectionMask.length);
		// Removal runs from the last mask entry to the first and inserts each removed expression
		// at the front, so the kept list follows mask order. Each index is applied to the list as
		// already shortened by the later removals, so with mask {0, 2} on a list of four, index 2
		// is removed first and then index 0.
		for (int i = projectionMask.length - 1; i>=0; i--) 
			result.add(0, outputExpressions.remove(projectionMask[i]));
		
		/* Delete remaining output expressions. */
		for (int i = 0; i < outputExpressions.size(); i++)
			outputExpressions.get(i).dissolve();
		
		outputExpressions = result;
		return result;
	}
	
	/**
	 * Returns the list of defined output expressions. The operator
	 * may only add elements to the list or adapt the order of the 
	 * elements.
	 * To remove entries use {@link #removeOutputExpression(int)}.
	 * To add other entries use {@link #addOutputExpression(QgmOperator)}.
	 * @return ArrayList<QgmExpression>
	 */
	public ArrayList<QgmExpression> getOutputExpressions() {
		return outputExpressions;
	}

	/**
	 * Returns true if this definition needs a complex projection operator.
	 * @return True if the projection field specification consists of
	 * 				composite expressions.
	 */
	public boolean isComplexProjSpec () {
		for (QgmExpression expr : outputExpressions) 
			if (!expr.containsSingleTupleVariableReference()) 
				return true;
		return false;
	}
	
	/**
	 * Returns true if this projection field specification references
	 * only one expression within each single output field expression.
	 * @return True if the projection specification references exactly one 
	 * 			tuple variable per output expression, false otherwise.
	 */
	public boolean hasOneRefPerExpression() {
		for (QgmExpression expr : outputExpressions)
			if (expr.getTupleVariableRefs().size () != 1)
				return false;
		
		return true;
	}
	
	/**
	 * Returns an ordered set of all tuple variables referenced in the projection
	 * attribute specifications.
	 * @return List of tuple variables referenced by this value of specification.
	 * @throws XTCexception 
	 */
	public SortedSet<QgmTupleVariable> getReferencedTupleVariables () throws XTCexception {
		SortedSet<QgmTupleVariable> set = new TreeSet<QgmTupleVariable> (new TupVarIdComparator());
		for (QgmExpression expr : outputExpressions)
			for (QgmTupleVariableRef ref : expr.getTupleVariableRefs())
				set.add(ref.getTupleVariable());
		return set;
	}

	
	/**
	 * Returns true if this projection specification does not 
	 * deliver context size or position information.
	 * @return True if this specification is free of cs and cp 
	 * 				values
	 */
	public boolean hasNoCpCsDdo() {
		// Only the position and context size flags are tested here, even though the name also
		// mentions ddo.
		return (!contextPosition && !contextSize);
	}

	/**
	 * Returns the size of the resulting tuples depending on the current settings.
	 * @return int Size of the resulting tuples.
	 * @param countExtensionAttribute Describes if information added with this value based
	 * 						  operator should also be counted to the tuple size. Positional and
	 * 						  context size information may be specified.
	 */
	public int getTupleSize (boolean countExtensionAttribute) {
		int counter = 0;	
		// --- belongs to the operator extension part.
		if (countExtensionAttribute && contextSize)
			counter++;
		if (countExtensionAttribute && contextPosition)
			counter++;
		
		// --- belongs to the projection part.
		// note: no output expression of an access operator counts
		//		 as one output field.
		if (outputExpressions.size() == 0) {
			if (parent instanceof QgmAccessOp)
				counter++;
		} 
		else
			counter += outputExpressions.size();
		
		// add additional counter fields for functional output fields referenced
		// with present output expressions
		if (countExtensionAttribute) {
			if (hasPositionFunction())
				counter++;
			if (hasLastFunction())
				counter++;
		}
		
		return counter;
	}	
	
	public String toXmlString (String indent) {

		String result = indent + "<projectionSpecification distinctDocOrder=\""  
							   + (distinctDocOrder ? "true" : "false")
							   + "\" resultTupleSize=\""+(getTupleSize(true))+"\">\n";
		String indent2 = indent + "  ";
		result += (indent + "  <output>\n");
		
		// insert output expressions
		if (outputExpressions.size() > 0) {
			if (returnsFromCorrelatedInput)
				result += indent + "    <!-- returnFromCorrelatedInput -->\n";
			for (QgmExpression expr : outputExpressions) {
				result += expr.toXmlString (indent+"    ")+"\n";				
			}
		}
		else if (parent instanceof QgmAccessOp) {
			// return complete tuples!
			result += indent2+"  <accessedNodes/>\n";
		}
		
		// add additional specification
		if (contextSize)
			result += indent2+"  <contextSizeInfo/>\n";
		if (contextPosition)
			result += indent2+"  <positionInfo/>\n";
		
		result += (indent + "  </output>\n");
		result += (indent + "</projectionSpecification>\n");
		
		return result;
	}

	public StringBuilder getSignature () throws XTCexception {

		// The cached builder itself is returned, and its content stays until signalModification
		// clears it. Any change to the fields must be followed by that call.
		if (signature!=null)
			return signature;
		signature = new StringBuilder ();
		signature.append("M");
		
		// determine content
		if (distinctDocOrder)
			signature.append("d");
		if (contextSize)
			signature.append("c");
		if (contextPosition)
			signature.append("p");
		
		// output expressions
		if (outputExpressions.size()>0) {
			if (returnsFromCorrelatedInput)
				signature.append("r");
			for (QgmExpression expr : outputExpressions)
				signature.append(expr.getSignature());
		}
		else
			signature.append("a");
		
		return signature;
	}

	public String toDotString (String indent, DotTranslationContext childContext) {

		// create new cluster
		String result = indent + "subgraph " + childContext.getNewClusterId() + "\n";
		result +=indent + "{\n";		
	 	String newIndent = indent + "  ";
		result += newIndent + "label=\"PROJ_SPEC\";\n";	
		result += newIndent + "bgcolor=" + DotColorManager.getColor(this)+";\n";
		result += newIndent + "fontcolor=" + DotColorManager.getFontColor(this)+";\n";
		
		// node attribute label
		childContext.getCurrentClusterId();
		String label = "";
		if (distinctDocOrder)
			label += "ddo;";
		if (contextPosition)
			label += "pos;";
		if (contextSize)
			label += "cs;";
		if (returnsFromCorrelatedInput)
			label += "corr;";
		if (label.equals(""))
			label = "output";

		ArrayList<String> exprRootIds = new ArrayList<String> (outputExpressions.size());
		
		for (QgmExpression expr : outputExpressions) {
			result += expr.toDotString (newIndent, childContext);
			exprRootIds.add (childContext.getCurrentRootId());
		}
		
		// link expressions to root
		if (outputExpressions.size() > 1 || !label.equals("output")) {
			String dotId = childContext.getNewNodeId();
			result += (newIndent + dotId + " [label=\"" + label + "\"];\n");
			childContext.setCurrentRootId(dotId);
			int counter = 0;
			for (String id : exprRootIds) {
				childContext.addEdge(childContext.getCurrentRootId() + " -> " + id + " [label=\"" + (counter) + "\"]");
				counter++;
			}
		}
		
		result +=indent + "}";
		return result;
	}

	
//-----------------------------------------------------------------
//----- QgmVertex interface
//-----------------------------------------------------------------	
	public ArrayList<Matchable> getChildren() throws XTCexception {
		ArrayList<Matchable> result = new ArrayList<Matchable> (1);
		result.addAll(outputExpressions);
		return result;
	}
	
	public Matchable getParent() throws XTCexception {
		return parent;
	}
	
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
		// Expressions may be null
		if (oldChild == null || !outputExpressions.contains(oldChild))   return;
		
		// replace the vertex that is a list elements
		int pos = outputExpressions.indexOf(oldChild);
		newChild.setParent(this);
		outputExpressions.set(pos, (QgmExpression) newChild);
	}
	
	public void setParent(Matchable parent) {
		this.parent = parent;
	}

	public void setRetraverse(boolean retraverse) {
		this.retraverse = retraverse;
	}
	
	public boolean getRetraverse() {
		return retraverse;
	}
//-----------------------------------------------------------------
//----- Pattern matching interface
//-----------------------------------------------------------------
	
	public boolean isEqual (Matchable obj) throws XTCexception {
		return super.equals(obj);
	}
	
	/** Accessor for the output oredering.
	 * @return The outputOrdering */
	public int[] getOutputOrdering() {
		return outputOrdering;
	}

	/** Sets the array describing the order of the output expressions.
	 * @param outputOrdering The outputOrdering to set */
	public void setOutputOrdering(int[] outputOrdering) {
		this.outputOrdering = outputOrdering;
	}

	/** Return true if the output ordering was set for this projection specification. */
	public boolean hasOutputOrdering() {
		return (outputOrdering!=null);
	}

	public void setContextPosition(boolean contextPosition) {
		this.contextPosition = contextPosition;
	}

	public void setContextSize(boolean contextSize) {
		this.contextSize = contextSize;
	}

	public void setOutputExpressions(ArrayList<QgmExpression> outputExpressions) {
		this.outputExpressions = outputExpressions;
	}
	
}
