package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;

/**
 * Fuses a select operator into the select above it.
 */
public class SelectFusionPattern extends AbstractPattern implements Pattern {

	public SelectFusionPattern() {
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XTCexception {
				return false;
			}
		};
		patternRoot = new PatternNode("QgmSelectOp", null, 1, 1, matcher);
		this.patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
	}
}
