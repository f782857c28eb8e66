/*
 * Represents a filter expression: a primary expression followed by an optional predicate list.
 * Like the axis step, it normalizes predicates away into nested for clauses over fs:dot. Unlike
 * the axis step, the primary expression and each inner for clause are bound as they are, with no
 * fn:distinct-doc-order wrapper, so their order and duplicates pass through. Static typing and QGM
 * translation delegate to the primary expression and report a diagnostic if predicates remain.
 * Translation also sets translatedToQgm, after which getChildren and replaceChild throw.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryFilterExpr extends XTCxqueryAbstractExpression implements XTCxqueryStepExpression {
	
	/*
	 * member variables
	 */
	private XTCxqueryExpression primaryExpr;
	private XTCxqueryPredicates predicates;
	
	/*
	 * constructor methods
	 */
	public XTCxqueryFilterExpr(XTCxqueryExpression primaryExpr, XTCxqueryPredicates predicates) {
		// primaryExpr must be non-null. predicates may be null, in which case the node stays a
		// plain wrapper after normalization.
		primaryExpr.setParent(this);
		if(predicates != null) {
			predicates.setParent(this);
		}
		this.primaryExpr = primaryExpr;
		this.predicates = predicates;
	}

	/*
	 * XTCxqueryExpression Interface 
	 */
	
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
		// With no predicates, the primary expression is normalized in place and its parent link is
		// reset, since normalize may return a new node.
		if(predicates == null) {
			primaryExpr =primaryExpr.normalize(context);
			primaryExpr.setParent(this);
			return this;
		}

		predicates = (XTCxqueryPredicates)predicates.normalize(context);
		
		// create binding for resulting predicate nesting
		XTCxqueryInBindingExpr rootInBinding = new XTCxqueryInBindingExpr("fs:dot", null, null, primaryExpr.normalize(context));
		XTCxqueryForClause rootFor = new XTCxqueryForClause(rootInBinding);
		XTCxqueryWhereClause wClause1 = new XTCxqueryWhereClause(predicates.getPredicate(0));
		rootFor.setWhereClause(wClause1);
		
		XTCxqueryVarRef varRef1 = new XTCxqueryVarRef("fs:dot");
		rootFor.setReturnClause(varRef1);
		
		XTCxqueryForClause predFor = rootFor;
		// Each extra predicate uses the previous for clause as its binding source. For $x[p1][p2]
		// the result is: for fs:dot in (for fs:dot in $x where p1 return fs:dot) where p2 return
		// fs:dot.
		for(int i = 1; i < predicates.size(); i++) {
			XTCxqueryInBindingExpr inBinding = new XTCxqueryInBindingExpr("fs:dot", null, null, predFor);
			XTCxqueryForClause nextPredFor = new XTCxqueryForClause(inBinding);
			
			XTCxqueryWhereClause wClause = new XTCxqueryWhereClause(predicates.getPredicate(i));
			nextPredFor.setWhereClause(wClause);
			XTCxqueryVarRef varRef = new XTCxqueryVarRef("fs:dot");
			nextPredFor.setReturnClause(varRef);
			predFor = nextPredFor;
		}
		return predFor;
	}
	
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
		// A remaining predicate list means normalize has not run. After the diagnostic, the type
		// is that of the primary expression alone.
		if(predicates != null) {
			XTCdiagMgr.addException(25, 6,
					"Static error: An axis step has still its predicate. This means it was not normalized.");
		}
		
		return primaryExpr.getStaticType(context);
	}

	public String toString() {
		if(predicates != null) {
			return primaryExpr.toString() + predicates.toString();
		}
		return primaryExpr.toString();
	}
	
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		if(translatedToQgm) {
			throw new XTCexception(this.getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> children;
		children = new ArrayList<Matchable>();
		if(primaryExpr != null) {
			children.add(primaryExpr);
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
		// A null oldChild is ignored. newChild's parent link is set before it is matched by equals
		// against primaryExpr and then predicates.
		if(oldChild != null) {
			// adjust parent link in new child
			newChild.setParent(this);
			
			// remove old child and add new child
			if(oldChild.equals(primaryExpr)) {
				primaryExpr = (XTCxqueryExpression) newChild;
			} else if(oldChild.equals(predicates)) {
				predicates = (XTCxqueryPredicates) newChild;
			}
		}
	}
	
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator rootOp) throws XTCexception {
		// The flag is set before translating, so later rewrites are rejected. The primary
		// expression is translated against the caller's rootOp.
		translatedToQgm = true;
		if(predicates != null) {
			XTCdiagMgr.addException(25, 46,
					"Dynamic error: Translation to QGM for filter expression not possible. Apply normalization first.");
		}
		return primaryExpr.translateToQgm(context, rootOp);
	}

}
