package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

/**
 * This class contains the location of a match within a tree. Additionally it encapsulates the 
 * pattern this is a match of.
 */
public class Match implements Comparable{
	/**
	 * Exactly one of match and matchRoot is set, depending on which constructor was used: flat
	 * mode or nested mode.
	 */
	private Pattern pattern;
	private PatternNodeHit[] match;
	private MatchNode matchRoot;
	
	/**
	 * Creates a new Match object
	 * @param thePattern the pattern this is a Match of
	 * @param theMatch an ordered collection of matched matchables
	 */
	public Match (Pattern thePattern, PatternNodeHit[] theMatch){
		this.pattern = thePattern;
		this.match = theMatch;
		this.matchRoot = null;
	}
	
	/** Constructor for nested mode
	 * Creates a new Match object
	 * @param thePattern the pattern this is a Match of
	 * @param theRootMatchNode the matchable node that serves as root
	 */
	public Match (Pattern thePattern, MatchNode theRootMatchNode){
		this.pattern = thePattern;
		this.match = null;
		this.matchRoot = theRootMatchNode;
	}
	

	/**
	 * This orders by pattern priority in ascending order, and a non-Match object sorts first. A
	 * priority of -1 is compared as a plain number here, so it sorts before all other priorities.
	 */
	public int compareTo(Object o) {
		if(!(o instanceof Match)){
			return -1;
		}
		
		Match otherMatch = (Match) o;
		
		if(this.pattern.getPriority() == otherMatch.getPattern().getPriority()) {
			return 0;
		} else {
			return (this.pattern.getPriority() < otherMatch.getPattern().getPriority() ? -1 : +1);
		}
	}
	
	/**
	 * Returns the pattern this is a match of
	 * @return the pattern this is a match of
	 */
	public Pattern getPattern(){
		return pattern;
	}

	
	
	/**
	 * This is only valid in nested mode; in flat mode it throws.
	 */
	public MatchNode getMatchNode() throws XTCexception{
		if(match != null){
			// Found flat/straight node array (nested mode not used)
			throw new XTCexception("Match [getMatchable] may only be called in nested mode.");
		}
		return matchRoot;
	}
	/**
	 * get Matchable at given position in the hit array
	 * @param i
	 * @return Matchable
	 * @throws XTCexception if the index is out of bounds
	 */
	public Matchable getMatchable(int i) throws XTCexception{
		// In flat mode, i indexes the hit array. In nested mode, i indexes the root's direct child
		// match nodes, and the root itself is not counted.
		if(match != null){
			// Found flat/straight node array (nested mode not used)
			if (i<0 || i >= match.length)
		    {
				throw new XTCexception("Match [getMatchable] index out of bounds");
		    } else {
		    	return match[i].getHitMatchable();
		    }
		} else {
			//Found nested matches (only selfnodes) 
			ArrayList<MatchNode> list = matchRoot.getChildMatchNodes();
		    if (i<0 || i >= list.size())
		    {
				throw new XTCexception("Match [getMatchable] index out of bounds");
		    } else {
		    	return list.get(i).getHit().getHitMatchable();
		    }		
		}
	}
	
	
	/**
	 * Convert hit matchable array to just matchables
	 * @return Matchable array
	 */
	public Matchable[] toMatchableArray(){
		// This is flat mode only; in nested mode match is null.
		Matchable[] result = new Matchable[match.length];
		for(int i = 0; i < match.length; i++){
			result[i] = match[i].getHitMatchable();
		}
		return result;
	}
	
	public String toString(){
		if(match != null){
			//flat array mode
			StringBuilder string = new StringBuilder("[Pattern: " +  pattern.getClass().getSimpleName()+ ", ");
			string.append("Match: <");
			// This assumes at least one hit. The last hit is written after the loop so that it
			// gets no trailing comma.
			for(int x = 0; x < match.length-1; x++){
				string.append(match[x].getHitMatchable().getClass().getSimpleName()+ "@");
				string.append(match[x].getHitDeweyId()+ ", ");
			}
			string.append(match[match.length-1].getHitMatchable().getClass().getSimpleName()+ "@");
			string.append(match[match.length-1].getHitDeweyId()+ ">]");
			return string.toString();
		
		} else {
			//nested mode
			StringBuilder string = new StringBuilder("[Pattern: " +  pattern.getClass().getSimpleName()+ "\n");
			string.append("Match:\n");
			string.append(matchRoot.toString());
			string.append("]\n");
			return string.toString();
		}
	}
}
