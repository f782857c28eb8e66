package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

/**
 * Always runs in immediate mode and applies only the first match in sorted order, after its
 * dynamic check passes. Having several matches only prints a warning, and no restart of the
 * traversal is requested.
 */
public class SimplificationTransformer extends AbstractTransformer implements Transformer
  {
	
	public SimplificationTransformer(boolean collectMatchedPatterns)
	  { super(collectMatchedPatterns, true); }
	
    public boolean notifyNodeFound(Matchable nodeFound, LightID deweyId) throws XTCexception
      {
    	return super.notifyNodeFound(nodeFound, deweyId);
      }
    
	protected void transformImmediately() throws XTCexception
	  {
		// The remaining matches are dropped when the base resets the set after this hook.
		if (matches.size() > 1) System.out.println("Warning: multiple matches found for simplification");

		if (  matches.first().getPattern().matchDynamically(matches.first()) )
	      {
		    if (collectMatchedPatterns)
			    matchedPatternsAsStrings.add(matches.first().getPattern().getClass().getSimpleName());
     	    matches.first().getPattern().transform(matches.first());
	      }
	  }
    
	/**
	 * Returning false makes the base's `notifyNodeFound` report no restart, even after a
	 * transform.
	 */
	public boolean requiresRetraversal() { return false; }
  }
