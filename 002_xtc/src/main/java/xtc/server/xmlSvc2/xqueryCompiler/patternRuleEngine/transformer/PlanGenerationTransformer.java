/*
 * Applies each dynamically confirmed match immediately and can record which patterns fired on
 * which plan operator. Split operators that were already transformed are skipped. When collection
 * is on, each applied pattern is logged by name and, for real operators, grouped by operator id in
 * a sorted map.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class PlanGenerationTransformer extends AbstractTransformer implements Transformer
  {
    /**
     * Operator id mapped to the class names of the patterns applied to it, sorted by id. For
     * example, patterns A and B on operator 7 give {7=[A, B]}.
     */
    private TreeMap<Integer, ArrayList<String>> matchGroups = new TreeMap<Integer, ArrayList<String>>();
    
	public PlanGenerationTransformer(boolean collectMatchedPatterns, boolean transformImmediately)
	  {
		super(collectMatchedPatterns, transformImmediately);
	  }

	protected void transformImmediately() throws XTCexception
	  {    
		for (Match m : matches)
	      {
	    	if (m.getPattern().matchDynamically(m))
	    	  {
		        // skip split operators that were already transformed
	    		if (m.getMatchNode().getHit().getHitMatchable() instanceof QgmSplitOp &&
	    			((QgmOperator)m.getMatchNode().getHit().getHitMatchable()).wasTransformed()) continue;
	    		
	    		// Stays -1 unless the hit is an operator other than a tuple variable reference.
	    		int id = -1;
	    		Matchable hitMatchable = m.getMatchNode().getHit().getHitMatchable(); 
	    		if (collectMatchedPatterns)
		          {
			        // Tuple variable references and non-operator hits are logged by name only and
			        // join no group. Operators add "A on operator 7" and extend group 7.
			        if (      hitMatchable instanceof QgmOperator &&
				          !(hitMatchable instanceof QgmTupleVariableRef))
			          {
				        id = ((QgmOperator)hitMatchable).getId();
				        matchedPatternsAsStrings.add(m.getPattern().getClass().getSimpleName() + " on operator " + id);
				        
				        ArrayList<String> group = matchGroups.get(id);
				        if (group == null)
				          {
					        group = new ArrayList<String>();
					        matchGroups.put(id, group);
				          }
				        group.add(m.getPattern().getClass().getSimpleName());
			          }
			        else
			            matchedPatternsAsStrings.add(m.getPattern().getClass().getSimpleName());
		          }
    	  	    // The transform runs whether or not collection is on.
    	  	    m.getPattern().transform(m);
	    	  }
	      }
	  }
	
	/**
	 * Returns the live map rather than a copy.
	 */
	public SortedMap<Integer, ArrayList<String>> getMatchGroups() { return matchGroups; }

	public boolean requiresRetraversal() { return true; }
  }
