/*
 * Describes a one-node pattern that looks for an XTCxqueryAndExpr once on the descendant axis. It
 * accepts a hit only if the inherited checkBooleanExpr test passes, and the rewrite itself is the
 * inherited transform.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class AndPredicateExtractionPattern extends BooleanPredicateExtractionPattern
	implements Pattern {

	public AndPredicateExtractionPattern(final QgmTranslationContext ctx) {
		super(ctx);
		
		ProgrammedMatcher xpathExpChecker = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XTCexception {
		   	   	// The cast holds because the root node below is declared for XTCxqueryAndExpr, so
		   	   	// only such hits reach this matcher.
		   	   	XTCxqueryAndExpr xtcqand = (XTCxqueryAndExpr)hit.getHitMatchable();
		   	   	return checkBooleanExpr(xtcqand);
			}
		};
		patternRoot = new PatternNode("XTCxqueryAndExpr", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, xpathExpChecker);
		
		this.patternNodes = exposePatternNodes();
	}

}
