package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * QgmExpression is a wrapper for an expression.
 *
 */
public class QgmExpression implements Matchable {


	/**
	 * Expression that is wrapped.
	 */
	protected QgmOperator expression;
	
	
	/**
	 * Tuple variables referenced by wrapped expression. For convenience, this small list
	 * is preserved as member variable.
	 */
	protected ArrayList<QgmTupleVariableRef> tupleVariableRefs;
	
	/**
	 * Parent in pattern rule engine tree.
	 */
	protected Matchable parent;
	
	/**
	 * True iff node has to be retraversed.
	 */
	protected boolean retraverse = false;
	
	
	/**
	 * Passing the null parent with an explicit cast chooses the Matchable overload, so references
	 * are collected by traversal.
	 */
	public QgmExpression (QgmOperator expression) throws XTCexception {
		this(expression, (Matchable)null);
	}
	
	/**
	 * Creates an QgmExpression wrapping an expression.
	 * @param expression
	 * @throws XTCexception 
	 */
	public QgmExpression (QgmOperator expression, Matchable parent) throws XTCexception {
		this.expression = expression;
		// The wrapped expression must be re-parented here before traversal, so that replaceChild
		// calls reach this wrapper.
		this.expression.setParent(this);
		this.parent = parent;
		
		// Run a top-down traversal on expression to reveal interesting nodes.
		this.tupleVariableRefs = new ArrayList<QgmTupleVariableRef>();
		
		// Traverse in top-down manner.
		TreeWalker tw = new TreeWalker();
		
		// Register observer.
		tw.register(new ExpressionObserver());
		
		// Perform traversal.
		tw.traverseTopDown(this.expression);
	}
	
	
	/**
	 * Constructs an expression with an already collected list of tuple variable references.
	 * @param expression
	 * @param tupVarRefs
	 */
	public QgmExpression (QgmOperator expression, ArrayList<QgmTupleVariableRef> tupVarRefs) {
		this.expression = expression;
		this.expression.setParent(this);
		// The list is used as passed and not copied, and parent stays null; the caller must supply
		// a matching list.
		this.tupleVariableRefs = tupVarRefs;
	}
	
		
	/**
	 * Converts this QgmExpression into a QgmEmptySequenceGuard.
	 * @throws XTCexception 
	 */
	public void convertToEmptySequenceGuard () throws XTCexception {
		if (this instanceof QgmEmptySequenceGuard)
			return;
		
		// A single tuple variable reference is not guarded.
		QgmExpression guard;
		// A bare tuple variable reference stays unguarded; guarding only matters when an operator
		// sits over the references.
		if (this.expression instanceof QgmTupleVariableRef)
			return;
		else 
			guard = new QgmEmptySequenceGuard(this.expression, this.tupleVariableRefs);
		
		// Replace this with a guard.
		this.parent.replaceChild(this, guard); 
	}
	
	
	/**
	 * Rebuilds the tuple variable reference list by retraversing the wrapped expression.
	 */
	public void reorganizeTupVarRefs () throws XTCexception {
		tupleVariableRefs = new ArrayList<QgmTupleVariableRef>();
		
		// Traverse in top-down manner.
		TreeWalker tw = new TreeWalker();
		
		// Register observer.
		tw.register(new ExpressionObserver());
		
		// Perform traversal.
		tw.traverseTopDown(expression);
	}
	
	/**
	 * Transforms a QgmExpression into a PalExpression by translating all QgmTupleVariableRefs into
	 * PalTupleAccessOperators.
	 * @param ctx
	 * @param parentLoop
	 * @return
	 * @throws XTCexception
	 */
	public PalExpression transform (XTCxqueryContext ctx, PalTupleGenerator parentLoop) throws XTCexception {
		PalExpression palExpression = null;
		
		ArrayList<PalTupleAccessOperator> tupAccessOps = new ArrayList<PalTupleAccessOperator>(tupleVariableRefs.size()); 
		Iterator<QgmTupleVariableRef> iter = tupleVariableRefs.iterator();
		while (iter.hasNext()) {
			QgmTupleVariableRef tupVarRef = iter.next();
			// Access operators are created in the order of tupleVariableRefs, and the replacement
			// matches them by position.
			PalTupleAccessOperator tupAccessOp = tupVarRef.getTupleAccessOperator(ctx, parentLoop);
			tupAccessOps.add(tupAccessOp);
		}
		
		palExpression = replaceTupVarRefsWithTupAccessOps(palExpression, tupAccessOps);
		
		return palExpression;
	}
	
	
	/**
	 * Transforms a QgmExpression into a PalExpression by translating all QgmTupleVariableRefs into
	 * PalTupleAccessOperators obtained from the given hash table join node.
	 * @param ctx
	 * @param hashTableJoinBox
	 * @return
	 * @throws XTCexception
	 */
	public PalExpression transform (XTCxqueryContext ctx, QgmHtjNode hashTableJoinBox) throws XTCexception {
		PalExpression palExpression = null;
		
		ArrayList<PalTupleAccessOperator> tupAccessOps = new ArrayList<PalTupleAccessOperator>(tupleVariableRefs.size()); 
		Iterator<QgmTupleVariableRef> iter = tupleVariableRefs.iterator();
		while (iter.hasNext()) {
			QgmTupleVariableRef tupVarRef = iter.next();
			PalTupleAccessOperator tupAccessOp = tupVarRef.getTupleAccessOperator(ctx, hashTableJoinBox);
			tupAccessOps.add(tupAccessOp);
		}
		
		palExpression = replaceTupVarRefsWithTupAccessOps(palExpression, tupAccessOps);
		
		return palExpression;
		
	}
	
	
	private PalExpression replaceTupVarRefsWithTupAccessOps (PalExpression palExpression, ArrayList<PalTupleAccessOperator> tupAccessOps) throws XTCexception {
		// Deep clone the wrapped expression.
		QgmOperator clone = (QgmOperator)this.expression.clone(new CloningContext(), true);
		// Building a QgmExpression re-traverses the clone, so its references come out in the same
		// top-down order as the original's.
		QgmExpression cloneExpr = new QgmExpression(clone, this.parent);
		
		// Replace the tuple variable references of the clone with the tuple access operators,
		// matched by their order.
		ArrayList<QgmTupleVariableRef> checkList = cloneExpr.getTupleVariableRefs();
		
		// A size mismatch means the clone and the original differ in structure; positional
		// matching would then be wrong.
		if (checkList.size() != tupAccessOps.size())
			throw new XTCexception("Something went wrong during cloning; resulting tuple variable references differ.");
		
		for (int i = 0; i < checkList.size(); i++) {
			QgmTupleVariableRef tupVarRef = checkList.get(i);
			tupVarRef.getParent().replaceChild(tupVarRef, tupAccessOps.get(i));
		}
		
		try {
			// The wrapped root must itself implement PalExpression; a bare reference root is
			// replaced in the clone but not in cloneExpr.expression, because replaceChild only
			// swaps the child.
			palExpression = (PalExpression)cloneExpr.getExpression();
		} catch (ClassCastException e) {
			throw new XTCexception("QgmExpression [transform] could not cast expression to PalExpression");
		}
		
		return palExpression;		
	}
	
	
	public Matchable clone(CloningContext ctx, boolean isClone) throws XTCexception {
		QgmOperator clone = (QgmOperator)this.expression.clone(ctx, isClone);
		
		return new QgmExpression(clone, this.parent);
	}
	
	
	public QgmOperator getExpression () {
		return this.expression;
	}
	
	/**
	 * Disconnects the wrapped expression from the correlation tree by removing all
	 * correlation relationships known from this wrapper.
	 */
	public void dissolve () {
		// Only the references recorded in the list are detached; after setExpression the list may
		// be stale.
		Iterator<QgmTupleVariableRef> iter = this.tupleVariableRefs.iterator();
		while (iter.hasNext()) {
			QgmTupleVariableRef tupVarRef = iter.next();
			QgmTupleVariable tupVar = tupVarRef.getTupleVariable();
			tupVar.removeCorrelatedOperator(tupVarRef);
		}
	}
	
	
	public boolean containsSingleTupleVariableReference () {
		return (this.expression instanceof QgmTupleVariableRef);
	}

	public boolean containsTupleVariableRef (int tupVarId) throws XTCexception {
		Iterator<QgmTupleVariableRef> iter = this.tupleVariableRefs.iterator();
		while (iter.hasNext()) {
			QgmTupleVariableRef tupVarRef = iter.next();
			if (tupVarRef.getTupleVariable().getId() == tupVarId)
				return true;
		}
		return false;
	}
	
	/**
	 * Retrieves true iff this expression contains a certain tuple variable reference, represented by
	 * the pair (tupVarId, mask).
	 * @param tupVarId
	 * @param mask
	 * @return
	 * @throws XTCexception
	 */
	public boolean containsTupleVariableRef (int tupVarId, int mask) throws XTCexception {
		Iterator<QgmTupleVariableRef> iter = this.tupleVariableRefs.iterator();
		while (iter.hasNext()) {
			QgmTupleVariableRef tupVarRef = iter.next();
			if (tupVarRef.getTupleVariable().getId() == tupVarId &&
				tupVarRef.getProjectionMask() == mask)
				return true;
		}
		return false;
		
	}
	
	
	public ArrayList<Matchable> getChildren() throws XTCexception {
		ArrayList<Matchable> children = new ArrayList<Matchable>(1); 
		children.add(expression);
		return children;
	}

	public Matchable getParent() throws XTCexception {
		return this.parent;
	}

	public void replaceChild(Matchable child, Matchable replacement) throws XTCexception {
		// The replacement must be a QgmOperator. The reference list is rebuilt so that transform
		// and the contains methods see the new tree.
		if (child.equals(this.expression)) {
			replacement.setParent(this);
			this.expression = (QgmOperator)replacement;
			
			// Retraverse expression to reset tupVarRefs list. This is easier than fixing it at this point.
			this.tupleVariableRefs = new ArrayList<QgmTupleVariableRef>();
			
			// Traverse in top-down manner.
			TreeWalker tw = new TreeWalker();
			
			// Register observer.
			tw.register(new ExpressionObserver());
			
			// Perform traversal.
			tw.traverseTopDown(this.expression);
		}
	}

	public void setParent(Matchable parent) {
		this.parent = parent;
	}
	
	public void setRetraverse(boolean shallRetraverse) {
		this.retraverse = shallRetraverse;
	}
	
	public boolean getRetraverse() {
		return this.retraverse;
	}
	
	public ArrayList<QgmTupleVariableRef> getTupleVariableRefs() {
		return this.tupleVariableRefs;
	}
	
	public QgmTupleVariableRef getTupleVariableRef (int tupVarId) {
		Iterator<QgmTupleVariableRef> iter = this.tupleVariableRefs.iterator();
		while (iter.hasNext()) {
			QgmTupleVariableRef tupRef = iter.next();
			if (tupRef.getTupleVariable().getId() == tupVarId)
				return tupRef;
		}
		
		return null;
	}

	public String toXmlString(String prefix) {
		return expression.toXmlString(prefix);
	}
	
	public StringBuilder getSignature() throws XTCexception {
		return expression.getSignature();
	}

	public String toDotString(String prefix, DotTranslationContext ctx) {
		return expression.toDotString(prefix, ctx);
	}
	
	public boolean isEqual(Matchable mch) throws XTCexception {
		// Identity comparison via Object.equals.
		return super.equals(mch);
	}
	
	
	public void setExpression (QgmOperator expression) {
		// The reference list and the parent link are not updated; call reorganizeTupVarRefs
		// afterwards if the new expression differs.
		this.expression = expression;
	}
	
	
	/***********************************************
	 *                Inner Classes 
	 * *********************************************/
	
	/**
	 * Observer collecting the tuple variable references of the wrapped expression.
	 *
	 */
	private class ExpressionObserver implements MatchableObserver {
		
		public boolean notifyNodeFound(Matchable mch, LightID lID) throws XTCexception {
			if (mch instanceof QgmTupleVariableRef) {
				QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef)mch;
				tupleVariableRefs.add(tupVarRef);
			}
			
			// Returning false appears to keep the walk going, so every reference in the tree is
			// collected.
			return false;
		}

	}


}
