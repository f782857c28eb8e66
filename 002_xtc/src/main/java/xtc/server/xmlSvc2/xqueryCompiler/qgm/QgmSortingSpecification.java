package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpec;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 *  Sorting specification for a sorting operator.
 */

public class QgmSortingSpecification implements QgmVertex {
	
	/** True if this sorting specification is stable. */
	private boolean stable;
	
	/** List of expressions used for sorting. */
	private ArrayList<QgmExpression> sortExpressions; 
	
	/** ArrayList of integers, each describing the modification flags for each 
	 * sorting expression. */
	private ArrayList<Integer> modifier;

	/** Cached ids of the tuple variables referenced in the sort expressions. */
	private ArrayList<Integer> containedTupleVariableRefs;
	
	/** Parent node of this sorting specification. */
	private Matchable parent;

	/** Used in the rule processing to force a sub graph retraversal. */
	private boolean retraverse = false;
	
	/** String builder holding the signature of this vertex. */
	private StringBuilder signature;	
	
	/**
	 * Constructor. 
	 * Note: Constructs an unstable sorting specification.
	 */
	public QgmSortingSpecification () {
		this.stable = false;
		sortExpressions = new ArrayList<QgmExpression> ();
		modifier = new ArrayList<Integer> ();
	}
	
	/**
	 * Constructor.
	 * Note: Does not copy the parameter objects.
	 * @param stable Flag describing if this sorting is stable or not.
	 * @param sortExpressions ArrayList of QgmExpressions used for
	 * 						  sorting.
	 * @param modifier ArrayList of integers describing the modifier
	 * 						 flags for each given sorting expression.	
	 */
	public QgmSortingSpecification (boolean stable, 
							  ArrayList<QgmExpression> sortExpressions, 
							  ArrayList<Integer> modifier) {
		this.stable = stable;
		this.sortExpressions = sortExpressions;
		
		// set parent
		for (QgmExpression expr : sortExpressions)
			expr.setParent(this);

		// set modifier
		this.modifier = modifier;
	}
	
	/**
	 * Returns is this sorting specification describes
	 * a stable sort operation.
	 * @return boolean Stability of this sorting specification
	 */
	public boolean isStable () {
		return stable;
	}

	/**
	 * Returns a reference to the modifiers of this sorting specification. These
	 * modifiers describe how empty values and keys are handled in sorting.
	 * @return ArrayList<Integer> List of modifiers, ordinal position equals position in sort
	 * 				specification.
	 */
	public ArrayList<Integer> getModifiers() {
		return modifier;
	}
	
	/**
	 * Returns a reference to all used sort expressions.
	 * @return ArrayList<QgmExpression> 
	 */
	public ArrayList<QgmExpression> getSortExpressions () {
		return sortExpressions;
	}
	
	/**
	 * Returns true if this sorting specification uses the passed tuple variable reference
	 * @param qtvr QgmTupleVariableRef referring the contained.
	 * @return True if the sorting specification contains the passed 
	 * 				tuple variable reference, false otherwise.
	 */
	public boolean containsTupVarRef (QgmTupleVariableRef qtvr) {
		return containsTupVar (qtvr.getTupleVariable().getId());
	}
	
	/**
	 * Returns true if this sorting specification uses the passed tuple variable
	 * @param qtvId QgmTupleVariable referred to as contained.
	 * @return True if the sorting specification contains the passed 
	 * 				tuple variable, false otherwise.
	 */
	public boolean containsTupVar (int qtvId) {
		// The id cache is filled on first use and rebuilt after signalModification clears it.
		if (containedTupleVariableRefs==null) {
			containedTupleVariableRefs = new ArrayList<Integer> ();
			for (QgmExpression expr : sortExpressions)
				for(QgmTupleVariableRef qtvr : expr.getTupleVariableRefs()) {
					containedTupleVariableRefs.add (qtvr.getTupleVariable().getId());
				}
		}
		return containedTupleVariableRefs.contains (qtvId);
	}

	public Matchable clone (CloningContext cloneCtx, boolean reuseMetadata) throws XTCexception {
		ArrayList<QgmExpression> sortExpr = new ArrayList<QgmExpression> (sortExpressions.size());
		for (QgmExpression expr : sortExpressions) {
			sortExpr.add ((QgmExpression) expr.clone(cloneCtx, reuseMetadata));
		}
		// The modifier list is copied so the clone's flags are independent, while the sort
		// expressions are cloned one by one.
		return new QgmSortingSpecification (stable, sortExpr, (ArrayList<Integer>) modifier.clone());		
	}
	
	/**
	 * Notify the sorting specification that the inner structure of the
	 * sorting specification changed. This method cleans the interal
	 * cache, that is also used in the pattern matching rule engine.
	 */
	public void signalModification () {
		signature = null;
		containedTupleVariableRefs = null;
	}
	
	/**
	 * Used in the rules only to indicate else
	 * indirect modification of the graph (that cannot be notified)
	 * and force the retraversal of the graph in the rewrite process.
	 * @param value boolean indicating the value to set
	 */
	public void setRetraverse(boolean value) {
		retraverse = value;
	}
	
	/**
	 * Used in the rules to indicate of the rewrite process has to 
	 * retraverse the graph after rules fired. 
	 * @return boolean indicating if retraverse is neccessary. 
	 */
	public boolean getRetraverse() {
		return retraverse;
	}
	
	/**
	 * Sets the stability of this sorting specification.
	 * @param isStable boolean describing of this sorting
	 * 				  specification is stable.
	 */
	public void setStable(boolean isStable) {
		stable = isStable;
	}
	
	/**
	 * Adds a sort specification to the list of all sort specifications.
	 * @param sortOp QgmOperator;
	 * @param modifierFlag int holding the modifiers for this sort spec.
	 *                  (hold as a bit flag!).
	 * @throws XTCexception 
	 */
	public void addSortSpecification(QgmOperator sortOp, int modifierFlag) throws XTCexception{
		sortExpressions.add(new QgmExpression(sortOp, this));
		modifier.add(modifierFlag);
	}
	
    /**
     * Returns true if this sortingSpecification has no contained
     * sort expressions.
     * @return True if no sorting concept is contained.
     */
	public boolean isEmpty() {
		if (sortExpressions.size() == 0)
			return true;
		else 
			return false;
	}		
	
	public String toXmlString(String indent) {
		
		String result = "";
		String innerIndent = "";
		result += (indent + "<sortingSpecification stable=\"" 
							+ (stable?"true":"false") + "\">\n");
		innerIndent = indent + "  ";
		for (int i = 0; i < sortExpressions.size (); i++) {
			QgmExpression tmpExp = sortExpressions.get (i);
			result += (innerIndent + "<sortExpression ordinalNo=\""+i+"\" modifier=\""
					   +XTCxqueryOrderSpec.getModifierName(modifier.get(i))
					   +"\">\n");
			result += tmpExp.toXmlString(innerIndent + "  ")+"\n";
			result += (innerIndent + "</sortExpression>\n");
		}
		
		result += (indent + "</sortingSpecification>\n");
		return result;
	}

	public StringBuilder getSignature () throws XTCexception {
		// The cached builder is returned as it is until signalModification clears it.
		if (signature!=null)
			return signature;
		signature = new StringBuilder ();
		signature.append("G");
		
		// determine content 
		if (stable)
			signature.append("s");

		QgmExpression tmpExp;
		for (int i = 0; i < sortExpressions.size (); i++) {
			tmpExp = sortExpressions.get (i);			
			signature.append(tmpExp.getSignature());
			// The modifier is written as a number directly after each expression's signature, so
			// the same expressions with different flags give different signatures.
			signature.append(modifier.get(i));
		}
		
		return signature;
	}

	public String toDotString (String indent, DotTranslationContext childContext) {
		// create new cluster
		String result = indent + "subgraph " + childContext.getNewClusterId() + "\n";
		result +=indent + "{\n";		
	 	String newIndent = indent + "  ";
		result += newIndent + "label=\"SORT_SPEC\";\n";		
		result += newIndent + "bgcolor=" + DotColorManager.getColor(this)+";\n";
		
		// node attribute label
		childContext.getCurrentClusterId();
		String label = "";
		if (stable)
			label += "stable;";
		
		if (!label.equals(""))  {
			result += newIndent + childContext.getNewNodeId() + " [shape=plaintext,fixedsize=true,height=0.1,label=\""+label+"\"];\n";
		}
		
		ArrayList<String> sortExprIds = new ArrayList<String> (sortExpressions.size());
		
		// create graph for each single sorting expression
		for (QgmExpression expr : sortExpressions) {
			result += expr.toDotString (newIndent, childContext);
			sortExprIds.add (childContext.getCurrentRootId());
		}

		// Create real sort node
		String dotId = childContext.getNewNodeId();
		result += (newIndent + dotId + " [label=\"sort\"];\n");
		
		// Link sort to expressions
		childContext.setCurrentRootId(dotId);
		// Edge labels are numbered from 1, while modifiers are read from index counter-1.
		int counter = 1;
		for (String id : sortExprIds) {
			childContext.addEdge(childContext.getCurrentRootId() + " -> " + id + " [label=\"" + (counter)+":"+XTCxqueryOrderSpec.getModifierName(modifier.get(counter-1)) + "\"]");
			counter++;
		}
		result +=indent + "}";
		return result;
	}
	
	
//-----------------------------------------------------------------
//----- Matchable interface
//-----------------------------------------------------------------
	
	public ArrayList<Matchable> getChildren() throws XTCexception {
		ArrayList<Matchable> result = new ArrayList<Matchable> ();
		for (QgmExpression expr : sortExpressions)
			result.add (expr);
		
		return result;
	}
	
	public Matchable getParent() throws XTCexception {
		return parent;
	}
	
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
		
		// Expressions may be null.
		if (sortExpressions == null || !sortExpressions.contains (oldChild)) return;
		
		// delete old child and add new one instead
		newChild.setParent(this);
		int pos = sortExpressions.indexOf(oldChild);
		sortExpressions.set(pos, (QgmExpression) newChild);
	}
	
	public void setParent(Matchable parent) {
		this.parent = parent;
	}
	public boolean isEqual (Matchable obj) throws XTCexception {
		return super.equals(obj);
	}

}
