/*
 * Extra test a pattern node applies to a candidate hit before recording it.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import xtc.server.XTCexception;

public interface ProgrammedMatcher {
	public boolean match(PatternNodeHit h) throws XTCexception;
}
