package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;
import java.util.HashSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;

/**
 * Rewrite rule that moves conjuncts of a where clause which do not depend on the enclosing for/let
 * variable up to the where clause of an outer for/let clause whose variable they do use.
 */
public class WhereLiftingPattern extends AbstractPattern implements Pattern {
	/** Builds a pattern matching a where clause.
	 */
	public WhereLiftingPattern() {
		super();
		// The pattern is a single where clause node with no child constraints; all further checks
		// happen in matchDynamically.
		patternRoot = new PatternNode("XTCxqueryWhereClause", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null);
		patternNodes = exposePatternNodes();
	}

	/** Determine, whether the rewrite is necessary. */
	@Override
	public boolean matchDynamically(Match m) throws XTCexception {
		XTCxqueryWhereClause where = (XTCxqueryWhereClause) 
				m.getMatchNode().getHit().getHitMatchable();
		// The where clause is assumed to hang directly below a for/let clause; any other parent
		// makes this cast throw.
		XTCxqueryForLetClause forLetClause = (XTCxqueryForLetClause) where.getParent();
		String forVarName = forLetClause.getVarName();
		XTCxqueryExpression expr = where.getWhereExpression();
		if (expr instanceof XTCxqueryAndExpr) {
			ArrayList<Matchable> children = ((XTCxqueryAndExpr) expr).getChildren();
			HashSet<String> varnamesSet = null;
			for (Matchable child : children) {
				varnamesSet = retrieveVarNames(child);
				// A conjunct is liftable only if it does not use this clause's variable, does not
				// use "fs:pos", and some outer for/let clause binds one of its variables.
				if (varnamesSet.contains(forVarName)) {
					//the expression is dependent on the variable
					continue;
				} else if (varnamesSet.contains("fs:pos")) {
					//the expression depends on the position
					continue;
				} else {
					// The target search starts at the whole and-expression, not at the conjunct,
					// so the walk begins at the where clause; both share the same ancestors above
					// it.
					if (targetExists(expr, varnamesSet))
						return true;
				}
			}
		} else {
			// A single, non-conjunctive condition follows the same rules as one conjunct.
			HashSet<String> varnamesSet = retrieveVarNames(expr);
			if (varnamesSet.contains(forVarName)) {
				//the expression is dependent on the variable
			} else if (varnamesSet.contains("fs:pos")) {
				//the expression depends on the position
			} else {
				if (targetExists(expr, varnamesSet))
					return true;
			}
		}
		// Reached when every conjunct depends on the local variable or the position, or has no
		// outer target.
		return false;
	}
	
	/** Rewrite a match and lift all least dependent children into the where clause
	 *  of the corresponding for let clause.
	 * 
	 *  @param m the match node
	 *  @throws XTCexception after unexpected errors
	 */
	@Override
	public void transform(Match m) throws XTCexception {
		XTCxqueryWhereClause where = (XTCxqueryWhereClause) 
				m.getMatchNode().getHit().getHitMatchable();
		XTCxqueryForLetClause forLetClause = (XTCxqueryForLetClause) where.getParent();
		String forVarName = forLetClause.getVarName();
		XTCxqueryExpression expr = where.getWhereExpression();
		if (expr instanceof XTCxqueryAndExpr) {
			XTCxqueryAndExpr andExpr = (XTCxqueryAndExpr) expr;
			ArrayList<Matchable> children = andExpr.getChildren();
			HashSet<String> varnamesSet = null;
			for (Matchable child : children) {
				varnamesSet = retrieveVarNames(child);
				// Like matchDynamically, this loop skips conjuncts that use the local variable,
				// use "fs:pos", or have no target, so only lifted operands are removed below.
				if (varnamesSet.contains(forVarName) || varnamesSet.contains("fs:pos")
						|| !targetExists(andExpr, varnamesSet)) 
					continue; //the expression is dependent on the variable
				
				//push down expr
				liftExpression((XTCxqueryExpression) child, varnamesSet);
				// The operand is removed from the and-expression; getChildren returned a copy, so the
				// loop is not affected.
				andExpr.removeOperand((XTCxqueryExpression) child);
				
			}
			// An and-expression left with one operand is replaced by that operand, and one left
			// with none by the literal true, so the where clause always keeps a valid condition.
			if (andExpr.getNoOfOperands() == 1) {
				andExpr.getParent().replaceChild(andExpr, andExpr.getFirstOperand());
			} else if (andExpr.getNoOfOperands() == 0) {
				andExpr.getParent().replaceChild(andExpr, new BooleanLiteral(true));
			}
		} else {
			// The whole condition is lifted, so the where clause itself is removed afterwards.
			HashSet<String> varnamesSet = retrieveVarNames(expr);
			liftExpression(expr, varnamesSet);
			forLetClause.removeWhereClause();
		}
		m.getMatchNode();
	}

	
	/** Retrieve a set of all free variable names of the expression
	 *  starting at node.
	 *  
	 * @param node the expression root
	 * @return the set of free variable names
	 * @throws XTCexception after unexpected errors
	 */
	private HashSet<String> retrieveVarNames(Matchable node) throws XTCexception {
		// The walker visits every node below node, and the observer collects the variable names it
		// sees, including "fs:dot" for axis steps.
		TreeWalker nr = new TreeWalker();
		ExpressionObserver expressionObserver = new ExpressionObserver();
		nr.register(expressionObserver);
		nr.traverseTopDown(node);
		return expressionObserver.getVarNames();
	}
	
	/** Searchs for possible targets where this expression can be
	 *  lifted. Returns true if at least one target exists otherwise
	 *  false.
	 * 
	 * @param expr the expression
	 * @param varNames the variables referred to from expr
	 * @return true, if at least one target exists otherwise false
	 */
	public boolean targetExists(XTCxqueryExpression expr, HashSet<String> varNames) throws XTCexception {
		// Walks the ancestors from the expression up to the root and stops at the first for/let
		// clause binding a used variable. The clause directly above the where clause is also
		// checked, but its variable was already excluded by the caller.
		Matchable parent = expr.getParent();
		while (parent != null) {
			if (parent instanceof XTCxqueryForLetClause) {
				String varName = ((XTCxqueryForLetClause) parent).getVarName();
				if (varNames.contains(varName)) 
					return true;
			} 
			parent = parent.getParent();
		}
		return false;
	}
	
	
	/** Lifts the XTCxqueryExpression up the tree into a where clause, if exists,
	 *  of a XTCxquery{For|Let}Clause whose variable is used the expression.
	 * 
	 *  @param expr the expression
	 *  @param varNames the variables used by the expression
	 */
	public void liftExpression(XTCxqueryExpression expr, HashSet<String> varNames) throws XTCexception {
		// Same ancestor walk as targetExists. The expression goes to the nearest for/let clause
		// whose variable it uses; if there is none, nothing is changed.
		Matchable parent = expr.getParent();
		while (parent != null) {
			if (parent instanceof XTCxqueryForLetClause) {
				XTCxqueryForLetClause forLetClause = (XTCxqueryForLetClause) parent;
				String varName = forLetClause.getVarName();
				if (varNames.contains(varName)) {
					XTCxqueryWhereClause where = forLetClause.getWhereClause();
					if (where != null) {
						// An existing where condition is kept, and the lifted expression is and-ed
						// after it.
						XTCxqueryExpression temp = where.getWhereExpression();
						where.replaceChild(temp, new XTCxqueryAndExpr(temp, expr));
					} else {
						forLetClause.setWhereClause(new XTCxqueryWhereClause(expr));
					}
					return;
				} 
			} 
			parent = parent.getParent();
		}
	}
	
	/** Observer used to capture variable refs.
	 */
	private class ExpressionObserver implements MatchableObserver {

		/**
		 * One set per observer, so each retrieveVarNames call starts empty.
		 */
		private HashSet<String> varNames = new HashSet<String>();
		
		/** Returns the set of variable names found. */
		public HashSet<String> getVarNames() {
			return varNames;
		}

		/** Notify the observer that a node has been found. Will be 
		 *  called by the tree traverser.
		 */
		@Override
		public boolean notifyNodeFound(Matchable candidate, LightID id) 
							throws XTCexception {
			if (candidate instanceof XTCxqueryVarRef) {
				varNames.add(
						((XTCxqueryVarRef) candidate).getQName());
			} 
			
			if (candidate instanceof XTCxqueryAxisStep) {
				// An axis step reads the context item, which is recorded as the pseudo-variable
				// "fs:dot", so such an expression is never free of context.
				varNames.add("fs:dot");
			}
			
			// Return value as expected by TreeWalker; the traversal continues regardless of what
			// was found.
			return false;
		} 
	}

}
