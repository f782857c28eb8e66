/*
 * Collapses an expression node that holds exactly one contained expression by putting that
 * expression in its place in the parent. The constructor builds a one-node pattern whose
 * programmed matcher accepts only such nodes, and transform checks the count again before
 * splicing, so a node that no longer holds exactly one is left as is.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;

public class SequenceConstructionPattern extends AbstractPattern implements Pattern {

	public SequenceConstructionPattern() {
		// Match expressions with exactly one contained expression
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit hit) {
				XTCxqueryExpr expr = (XTCxqueryExpr)hit.getHitMatchable();
				// For example, a node holding two expressions fails here and stays as it is; only
				// a count of exactly one qualifies.
				if(expr.getNoOfContainedExpressions() == 1) return true;
				return false;
			}
		};
		// No child pattern nodes are added, so a match depends only on this root node and its
		// matcher.
		patternRoot = new PatternNode(
				"XTCxqueryExpr", // expression containing expressions
				null,            // no predecessor
				PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				matcher          // check for a single contained expression
		);
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
		MatchNode root = match.getMatchNode();
		XTCxqueryExpr expr = (XTCxqueryExpr)root.getHit().getHitMatchable();
		if(expr.getNoOfContainedExpressions() != 1) return;
		
		// Substitute node with its only expression
		Matchable parent = expr.getParent();
		// A node without a parent has nowhere to be replaced, so it is left unchanged.
		if(parent != null) {
			// With the count checked as one above, the first expression is the only one.
			parent.replaceChild(expr, expr.getFirstExpr());
		}
	}
	
}
