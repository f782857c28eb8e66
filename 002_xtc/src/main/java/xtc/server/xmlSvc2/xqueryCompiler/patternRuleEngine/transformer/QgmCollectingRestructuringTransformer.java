/*
 * Applies at most one dynamically confirmed match per immediate call. After each application it
 * keeps the whole plan as a DOT string in memory, so a caller can replay the restructuring step by
 * step. Pattern names are always collected, because the constructor passes true to the base. The
 * plan root and the nearest tuple variable are located the same way as in `PrintTransformer`.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

public class QgmCollectingRestructuringTransformer extends AbstractTransformer implements Transformer
  {
    /**
     * One DOT rendering of the whole plan per applied match, in application order.
     */
    private ArrayList<String> dotPlans = new ArrayList<String>();
    
	public QgmCollectingRestructuringTransformer(boolean transformImmediately) throws XTCexception
	  { 
		super(true, transformImmediately);
	  }

	protected void transformImmediately() throws XTCexception
	  {
		boolean cont = false; 
		ArrayList<String> patternNames = new ArrayList<String>();
		for (Match match : matches)
  	      {
			// Once one match has been applied, any further entry in the set aborts the call. The
			// first transform and its DOT string have already been recorded.
			if (cont) {
				throw new XTCexception("PrintTransformer [transformImmediately] too many matches found");
			}
		    if (match.getPattern().matchDynamically(match))
		      {
			    cont = true;
				
				Matchable myTmp;
				// Climbs to the topmost node before the transform and treats it as the plan root.
				for(myTmp=match.getMatchNode().getHit().getHitMatchable();myTmp.getParent() != null;myTmp = myTmp.getParent());
				QgmOperator rhsAsQgm = (QgmOperator)myTmp;

				
				Pattern thePattern = match.getPattern();
				Matchable iter = match.getMatchNode().getHit().getHitMatchable();
				LightID subtreeRootCandidate = match.getMatchNode().getHit().getHitDeweyId();
				while (iter != null && !(iter instanceof QgmTupleVariable))
				  { iter = iter.getParent(); subtreeRootCandidate = subtreeRootCandidate.getParent(); }
				new SubtreeRoot((QgmTupleVariable)iter, subtreeRootCandidate);
  		  	    thePattern.transform(match);
  		  	    // The name is appended in the same step as the DOT string below, so
  		  	    // `matchedPatternsAsStrings` and `dotPlans` grow together while this class adds to
  		  	    // both.
  		  	    matchedPatternsAsStrings.add(match.getPattern().getClass().getSimpleName());
  		  	    patternNames.add(match.getPattern().getClass().getSimpleName());

  		  	    TreeWalker tw = new TreeWalker();
				tw.register(new PrintInitializerObserver());
				// The plan is traversed top-down with a `PrintInitializerObserver` before it is
				// rendered.
				tw.traverseTopDown(rhsAsQgm);
				dotPlans.add(rhsAsQgm.toDotString("", new DotTranslationContext()));
		      }
  	      }
	  }
	
	/**
	 * Prints every match, then applies those that pass the dynamic check, with no DOT capture.
	 */
	public void transformDeferred() throws XTCexception
	  {
		for (Match m : matches)
	      {
			System.out.println("PrintTransformer [transformDeferred] " + m.toString());
	    	if (m.getPattern().matchDynamically(m))
	    	  {
    	  	    m.getPattern().transform(m);
	    	  }
	      }
	  }
	
	/**
	 * Returns the live list rather than a copy.
	 */
	public ArrayList<String> getDotPlans() { return dotPlans; }
	
	public boolean requiresRetraversal() { return true; }
  }
