/*
 * Represents an XQuery axis step in the compiler's expression tree: a forward or reverse step plus
 * an optional predicate list. It also defines the integer axis codes that the other step classes
 * share. Normalization removes predicates by rewriting the step into nested for clauses; each
 * clause binds fs:dot, filters with one predicate and returns fs:dot, so later phases see only the
 * bare step. Static typing and QGM translation expect that rewrite to have happened and report a
 * diagnostic otherwise. Once translateToQgm sets translatedToQgm, getChildren and replaceChild
 * throw, so tree rewrites must finish before translation.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryAxisStep extends XTCxqueryAbstractExpression implements XTCxqueryStepExpression {
	
	/**
	 * Codes 0 to 11 name the axes, WILDCARD_STEP is 12, and AXIS_STEP_COUNT is one past the last
	 * code.
	 */
	public static final int CHILD_STEP = 0;
	public static final int ATTRIBUTE_STEP = 1;
	public static final int SELF_STEP = 2;
	public static final int DESCENDANT_OR_SELF_STEP = 3;
	public static final int DESCENDANT_STEP = 4;
	public static final int FOLLOWING_SIBLING_STEP = 5;
	public static final int FOLLOWING_STEP = 6;
	public static final int PARENT_STEP = 7;
	public static final int PRECEDING_SIBLING_STEP = 8;
	public static final int PRECEDING_STEP = 9;
	public static final int ANCESTOR_OR_SELF_STEP = 10;
	public static final int ANCESTOR_STEP = 11;
	public static final int WILDCARD_STEP = 12;
	public static final int AXIS_STEP_COUNT = 13;
	
	/**
	 * Returns true only for codes 0 to 6 (child through following). Every other value falls to
	 * default and yields false, including WILDCARD_STEP and codes outside the table.
	 */
	public static boolean isForwardAxis(int axis) {
		boolean forwardAxis = false;
		switch(axis) {
			case CHILD_STEP:
			case ATTRIBUTE_STEP:
			case SELF_STEP:
			case DESCENDANT_OR_SELF_STEP:
			case DESCENDANT_STEP:
			case FOLLOWING_SIBLING_STEP:
			case FOLLOWING_STEP:
				forwardAxis = true;
				break;
			default:
				// Do nothing.
				break;
		}
		return forwardAxis;
	}
	
	/**
	 * Maps an axis code to a short label, abbreviating the longer axis names. WILDCARD_STEP and
	 * unknown codes have no case and return the initial value.
	 */
	public static String getAxisAsString(int axis) {
		String axisAsString = "";
		switch(axis) {
			case CHILD_STEP:
				axisAsString = "child";
				break;
			case ATTRIBUTE_STEP:
				axisAsString = "attribute";
				break;
			case SELF_STEP:
				axisAsString = "self";
				break;
			case DESCENDANT_OR_SELF_STEP:
				axisAsString = "desc-o-s";
				break;
			case DESCENDANT_STEP:
				axisAsString = "descendant";
				break;
			case FOLLOWING_SIBLING_STEP:
				axisAsString = "foll-sibl";
				break;
			case FOLLOWING_STEP:
				axisAsString = "following";
				break;
			case PARENT_STEP:
				axisAsString = "parent";
				break;
			case PRECEDING_SIBLING_STEP:
				axisAsString = "prec-sibl";
				break;
			case PRECEDING_STEP:
				axisAsString = "preceding";
				break;
			case ANCESTOR_OR_SELF_STEP:
				axisAsString = "anc-o-s";
				break;
			case ANCESTOR_STEP:
				axisAsString = "ancestor";
				break;
		}
		return axisAsString;
	}
	
	/**
	 * Pure negation of isForwardAxis, so WILDCARD_STEP and unknown codes count as reverse; for
	 * example, isReverseAxis(12) is true.
	 */
	public static boolean isReverseAxis(int axis) {
		return !isForwardAxis(axis);
	}
	
	/*
	 * member variables
	 */
	private XTCxqueryExpression step;
	/**
	 * Optional predicate list. Null means the step has no predicates, and normalization then keeps
	 * this node in place.
	 */
	private XTCxqueryPredicates predicates;
	
	/*
	 * getter methods
	 */
	public XTCxqueryExpression getStep() {
		return step;
	}
	
	/*
	 * constructor methods
	 */
	public XTCxqueryAxisStep(XTCxqueryExpression step, XTCxqueryPredicates predicates) {
		// Parent links are set before the fields are stored. step must be non-null because
		// setParent is called on it directly, while predicates may be null.
		step.setParent(this);
		if(predicates != null) {
			predicates.setParent(this);
		}
		
		this.step = step;
		this.predicates = predicates;
	}

	/*
	 * public methods
	 */
	
	/**
	 * 
	 * grammar: AxisStep := (ReverseStep | ForwardStep) PredicateList
	 * normalization1: A = expr(step_i) -> $binding0
	 * normalization2: B = expr(passes T1,...T_n) ->
	 * 		for $binding_i in expr(step_i)
	 * 		where T_i
	 * 		return $binding_i
	 */
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
		// Without predicates the step is normalized in place and this node survives. The parent
		// link is reset because normalize may return a different node.
		if(predicates == null) {
			step =step.normalize(context);
			step.setParent(this);
			return this;
		}
		
		// Predicates are normalized before the step. The step itself is normalized once below, as
		// the argument of the innermost distinct-doc-order call.
		predicates = (XTCxqueryPredicates)predicates.normalize(context);
		
		// create base function call
		XTCxqueryFunctionCall fCall = new XTCxqueryFunctionCall("fn:distinct-doc-order");
		XTCxqueryExpression normalizedStep = step.normalize(context);
		fCall.addArgument(normalizedStep);
		
		// create binding for resulting predicate nesting
		XTCxqueryInBindingExpr rootInBinding = new XTCxqueryInBindingExpr("fs:dot", null, null, fCall);
		XTCxqueryForClause rootFor = new XTCxqueryForClause(rootInBinding);
		// A non-null predicate list is assumed to hold at least one predicate. Predicate 0 filters
		// the innermost loop, so it is applied first.
		XTCxqueryWhereClause wClause1 = new XTCxqueryWhereClause(predicates.getPredicate(0));
		rootFor.setWhereClause(wClause1);
		
		XTCxqueryVarRef varRef1 = new XTCxqueryVarRef("fs:dot");
		rootFor.setReturnClause(varRef1);
		
		XTCxqueryForClause predFor = rootFor;
		// Each further predicate wraps the previous for clause, which becomes the
		// fn:distinct-doc-order argument bound to fs:dot. For step[p1][p2] the result is: for
		// fs:dot in distinct-doc-order(for fs:dot in distinct-doc-order(step) where p1 return
		// fs:dot) where p2 return fs:dot. So p2 only sees items that passed p1.
		for(int i = 1; i < predicates.size(); i++) {
			fCall = new XTCxqueryFunctionCall("fn:distinct-doc-order");
			fCall.addArgument(predFor);
			XTCxqueryInBindingExpr inBinding = new XTCxqueryInBindingExpr("fs:dot", null, null, fCall);
			XTCxqueryForClause nextPredFor = new XTCxqueryForClause(inBinding);
			
			XTCxqueryWhereClause wClause = new XTCxqueryWhereClause(predicates.getPredicate(i));
			nextPredFor.setWhereClause(wClause);
			XTCxqueryVarRef varRef = new XTCxqueryVarRef("fs:dot");
			nextPredFor.setReturnClause(varRef);
			predFor = nextPredFor;
		}
		// The outermost for clause replaces this node in the tree; with a single predicate it is
		// rootFor itself.
		return predFor;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
		// Predicates still present mean normalize was skipped. The diagnostic is recorded and, if
		// addException returns, the step's own type is used and the predicates are ignored.
		if(predicates != null) {
			XTCdiagMgr.addException(25, 6,
					"Static error: An axis step has still its predicate. This means it was not normalized.");
		}
		
		return step.getStaticType(context);
	}

	public String toString() {
		if (predicates != null) {
			return step.toString() + predicates.toString();
		}
		return step.toString();
	}
	
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		// translatedToQgm is the inherited flag set by translateToQgm; once it is set, the tree
		// may no longer be inspected for rewrites. Children are listed step first, then the
		// predicate list when present.
		if(translatedToQgm) {
			throw new XTCexception(this.getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if(step != null) {
			children.add(step);
		}
		if(predicates != null) {
			children.add(predicates);
		}
		return children;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
		if(translatedToQgm) {
			throw new XTCexception(this.getClass().getSimpleName() + " [replaceChild] may not be called on a for clause after QGM translation.");
		}
		// A null oldChild is ignored. newChild gets this as its parent before it is matched by
		// equals against step and then predicates, and it must be castable to the matching field's
		// type.
		if(oldChild != null) {
			newChild.setParent(this);
			if(oldChild.equals(step)) {
				step = ((XTCxqueryExpression)newChild);
			} else if(oldChild.equals(predicates)) {
				predicates = ((XTCxqueryPredicates)newChild);
			}
		}
	}
	
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator rootOp) throws XTCexception {
		// The flag is set before the predicate check, so later tree access is blocked even when a
		// diagnostic is reported. The step is translated against the same rootOp, so this node
		// adds no operator of its own.
		translatedToQgm = true;
		if(predicates != null) {
			XTCdiagMgr.addException(25, 46,
					"Dynamic error: Translation to QGM for axis step expression not possible. Apply normalization first.");
		}
		return step.translateToQgm(context, rootOp);
	}
	
}
