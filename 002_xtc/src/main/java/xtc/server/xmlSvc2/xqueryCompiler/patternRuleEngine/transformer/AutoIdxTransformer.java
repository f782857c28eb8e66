/*
 * Applies every match that passes its pattern's dynamic check, in immediate or deferred mode, and
 * always asks for a restart of the traversal. Only immediate mode records the class names of the
 * applied patterns, which this class's own `getMatchedPatternsAsString` lists.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;

public class AutoIdxTransformer extends AbstractTransformer
  {
	/**
	 * This `String` list hides the inherited integer `matchedPatterns` inside this class, while
	 * the base class keeps using its own list of pattern ids.
	 */
	private ArrayList<String> matchedPatterns = new ArrayList<String>();
	
	public AutoIdxTransformer(boolean transformImmediately)
	  { super(false, transformImmediately); }

	protected void transformImmediately() throws XTCexception
	  {
		for (Match m : matches)
		  {
			if (m.getPattern().matchDynamically(m))
			  {
				m.getPattern().transform(m);
				matchedPatterns.add(m.getPattern().getClass().getSimpleName());
			  }		    
		  }
	  }
	/**
	 * Applies the same dynamic check as the immediate path but records no pattern names.
	 */
	public void transformDeferred() throws XTCexception
	  {
		for (Match m : matches)
		  {
			if (m.getPattern().matchDynamically(m))
			  	m.getPattern().transform(m);
		  }
	  }
	public boolean requiresRetraversal() { return true; }

    public String getMatchedPatternsAsString() 
	  {
		String result = "";
		int i = 0;
		for (String s : matchedPatterns)
			result += ++i + ". " + s + "\n";
		return result;
	  }
  }
