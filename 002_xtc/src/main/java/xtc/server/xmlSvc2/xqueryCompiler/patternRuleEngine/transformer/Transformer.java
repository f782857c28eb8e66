/*
 * Defines the contract between a plan traversal and a transformer. Patterns are registered, then
 * nodes are fed in through `notifyNodeFound`, whose result tells the traversal whether to restart.
 * Patterns report matches by id, and modifications invalidate pattern state under the changed
 * subtree.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;

public interface Transformer extends MatchableObserver
  {
    public void registerPattern(Pattern pattern);
    
    public boolean notifyNodeFound(Matchable nodeFound, LightID deweyId) throws XTCexception;
    public void notifyMatchFound(int patternNo);
    public void notifyModification(PatternNodeHit pnh) throws XTCexception;
    
    public boolean requiresRetraversal();
    
	public void clear();
	public String getMatchedPatternsAsString();
	public ArrayList<String> getMatchedPatternsAsStringArray();
	public boolean isEmpty();
  }
