/*
 * Always runs in immediate mode and applies only the first match in sorted order, after its
 * dynamic check passes, then asks for a restart of the traversal.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class RestructuringTransformer extends AbstractTransformer implements Transformer
  {
	public RestructuringTransformer(boolean collectMatchedPatterns)
	  { super(collectMatchedPatterns, true); }
	
	/**
	 * Both arguments go unread; the constructor only turns on name collection and immediate mode.
	 */
	public RestructuringTransformer(QgmOperator rhsAsQgm, QgmTranslationContext ctx) throws XTCexception
	  {
		super(true, true);

	  }
    /**
     * Only delegates to the base, so behaviour is the same as not overriding.
     */
    public boolean notifyNodeFound(Matchable nodeFound, LightID deweyId) throws XTCexception
      {
    	return super.notifyNodeFound(nodeFound, deweyId);
      }

	protected void transformImmediately() throws XTCexception
	  {
		// `matchedPatterns` here is the base list of pattern ids reported in this notification.
		// The limit is therefore on reporting patterns, not on matches. One pattern yielding
		// several matches passes, and only the first of them is applied before the base resets the
		// set.
		if (matchedPatterns.size() > 1) throw new XTCexception("RestructuringTransformer [transformImmediately] too many matches found");

		if (  matches.first().getPattern().matchDynamically(matches.first()) )
	      {
		    if (collectMatchedPatterns)
			    matchedPatternsAsStrings.add(matches.first().getPattern().getClass().getSimpleName());
     	    matches.first().getPattern().transform(matches.first());
	      }
	  }
	
	public boolean requiresRetraversal() { return true; }
  }
