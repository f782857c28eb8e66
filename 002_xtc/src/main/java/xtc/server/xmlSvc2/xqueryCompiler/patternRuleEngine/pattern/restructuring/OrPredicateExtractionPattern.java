/*
 * Builds a pattern that matches or-expressions in the query graph and accepts each one the
 * inherited checkBooleanExpr approves; only the matching tree is set up here, and any rewriting of
 * the matched predicate comes from BooleanPredicateExtractionPattern.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryOrExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class OrPredicateExtractionPattern 
extends BooleanPredicateExtractionPattern implements Pattern {
    public OrPredicateExtractionPattern(QgmTranslationContext tc) {
        super(tc);           
        // create pattern as a matching tree
        // root node is an or expression
        ProgrammedMatcher pm = new ProgrammedMatcher() {
            public boolean match(PatternNodeHit pnh) throws XTCexception {
                // The cast relies on the root node below being keyed on the XTCxqueryOrExpr type
                // name.
                return checkBooleanExpr((XTCxqueryOrExpr) pnh.getHitMatchable());
            }
        };
        // A lone root with no parent, searched on the descendant axis, so any or-expression can
        // match by itself.
        patternRoot = new PatternNode("XTCxqueryOrExpr", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, pm);
        patternNodes = exposePatternNodes();
    }
}
