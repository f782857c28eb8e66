package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;
import java.util.HashSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryQuantifiedExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxquerySatisfiesExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;

public class QuantifiedPattern extends AbstractPattern implements Pattern {
	
	/**
	 * Pattern: quantified expression, its in-bindings, and the variable references inside
	 * satisfies.
	 */
	public QuantifiedPattern() {
		// Create pattern representing "some/every $x in (cond1) satisfies (cond2)"
		//                                         ^--in-binding       ^--satisfies
		patternRoot = new PatternNode(
				"XTCxqueryQuantifiedExpr",        // a quantified expression
				null,                            // without predecessor
				PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,                            // must appear extactly once
				null                             // no programmed match needed
		);
		
		// All vars from the in-binding expressions must exist in the satisfies part
		new PatternNode(
				"XTCxqueryInBindingExpr",        // an in-binding
				patternRoot,
				PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_MULT_OCCURRENCE,
				null
		);
		// The satisfies node is required once on the child axis, so transform always finds it.
		PatternNode satisfies = new PatternNode(
				"XTCxquerySatisfiesExpr",        // the satisfies part
				patternRoot,
				PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				null
		);
		new PatternNode(
				"XTCxqueryVarRef",               // expression in the satisfies clause
				satisfies,
				PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_STAR_OCCURRENCE,                            // must appear at least once
				// TODO: Check binding to prevent wrong matches
				null
		);
		
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
		
		// Unwrap in-binding expressions and variable references
		MatchNode root = match.getMatchNode();
		XTCxqueryQuantifiedExpr qexp = (XTCxqueryQuantifiedExpr)root.getHit().getHitMatchable();
		ArrayList<MatchNode> bindings = root.getMatchNodes("XTCxqueryInBindingExpr");
		MatchNode satisfyNode = root.getMatchNode(0, "XTCxquerySatisfiesExpr");
		ArrayList<MatchNode> varrefs = satisfyNode.getMatchNodes("XTCxqueryVarRef");

		// Collect names of all variables referenced in the satisfies part
		HashSet<String> vrefsDone = new HashSet<String>(varrefs.size());
		// Only the names are kept, so each name counts once however often it is referenced.
		for(MatchNode mvref : varrefs) {
			vrefsDone.add(((XTCxqueryVarRef)mvref.getHit().getHitMatchable()).getQName());
		}
		
		// Filter and correlate in-binding and expressions
		for(MatchNode mbind : bindings) {
			XTCxqueryInBindingExpr binding = (XTCxqueryInBindingExpr)mbind.getHit().getHitMatchable();
			// Check if referenced at least once in the satisfies branch
			if(!vrefsDone.contains(binding.getQName())) {
				qexp.removeInBindingExpr(binding);
			}
		}

		// Remove quantifed clause, if empty.
		if(qexp.isEmpty()) {
			Matchable parent = qexp.getParent();
			if(parent != null) {
				// Unwrap satisfies expression
				XTCxquerySatisfiesExpr satExpr = (XTCxquerySatisfiesExpr)satisfyNode.getHit().getHitMatchable();
				parent.replaceChild(qexp, satExpr.getExpression());
			}
		}

	}

}
