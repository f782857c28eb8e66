/*
 * Dispatches the nodes met during a plan traversal to the registered patterns, keyed by the node's
 * class simple name, and gathers the matches the patterns report back. `registerPattern` gives
 * each pattern an id equal to its index in `patternList`. `notifyNodeFound` forwards a node to the
 * patterns listening for its type, then drains every pattern whose id arrived through
 * `notifyMatchFound` into the sorted `matches` set. In immediate mode the subclass hook
 * `transformImmediately` runs and the set is reset; otherwise matches pile up for
 * `transformDeferred`. The boolean returned to the traversal is the subclass's
 * `requiresRetraversal`, and only when a match was reported. `notifyModification` tells every
 * pattern to drop its state under a changed subtree.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public abstract class AbstractTransformer implements Transformer
  {
	/**
	 * Maps a node class simple name to the patterns listening for it. One pattern may sit under
	 * several names, but at most once in each queue.
	 */
	private HashMap<String, Queue<Pattern>> patternSwitchMap = new HashMap<String, Queue<Pattern>>();
	
	/**
	 * A pattern's position in this list is its id, so the ids passed to `notifyMatchFound` index
	 * straight into it.
	 */
	protected ArrayList<Pattern> patternList = new ArrayList<Pattern>();
	/**
	 * Null between notifications. It is created lazily by `notifyMatchFound` and set back to null
	 * after each drain.
	 */
	protected ArrayList<Integer> matchedPatterns;
	/**
	 * Ordered by `Match`'s own ordering; two matches that compare equal are kept only once.
	 */
	protected TreeSet<Match> matches = new TreeSet<Match>();
	protected boolean transformImmediately;
	/**
	 * Filled only by subclasses; `clear` does not empty it.
	 */
	protected ArrayList<String> matchedPatternsAsStrings = new ArrayList<String>();
	protected boolean collectMatchedPatterns;
	
	public AbstractTransformer(boolean collectMatchedPatterns)
	  {
		this.collectMatchedPatterns = collectMatchedPatterns;
	  }
	
	/**
	 * True when no pattern is registered, whether none ever was or `clear` has run since.
	 */
	public boolean isEmpty()
	  {
		return this.patternList.isEmpty();
	  }
	
    public AbstractTransformer(boolean collectMatchedPatterns, boolean transformImmediately)
      {
    	this(collectMatchedPatterns);
    	this.transformImmediately = transformImmediately;
      }
    
    
	public void registerPattern(Pattern pattern)
	  {
		pattern.setTransformer(this);
		// The id is read before the add, so the first pattern gets 0 and the third gets 2.
		pattern.setPatternId(patternList.size());
		this.patternList.add(pattern);
		
		// store pattern with our node-type information, if not already present
		Queue<Pattern> q;
		for (String nodeType : pattern.listenesTo())
		  {
			q = patternSwitchMap.get(nodeType);
			if (q == null)
				q = new LinkedList<Pattern>();
			if (!q.contains(pattern))
				q.add(pattern);
			// The put is needed for a newly created queue. For an existing queue it stores the
			// same object again.
			patternSwitchMap.put(nodeType, q);
		  }
	  }
	
	/**
	 * Ids restart at 0 after this, because `patternList` is replaced. `matchedPatterns` and the
	 * collected name list are not touched.
	 */
	public void clear()
	  {
		this.patternList = new ArrayList<Pattern>();
		this.patternSwitchMap = new HashMap<String, Queue<Pattern>>();
		
		this.matches = new TreeSet<Match>();
	  }
	  
	public boolean notifyNodeFound(Matchable nodeFound, LightID deweyId) throws XTCexception
	  {
		Queue<Pattern> matchablePatterns;
		// The lookup uses the exact simple class name, so a subclass of a listened-for type
		// reaches no pattern unless its own name was registered.
		matchablePatterns = patternSwitchMap.get(nodeFound.getClass().getSimpleName());

		if (matchablePatterns != null)
		for (Pattern pattern : matchablePatterns)
			pattern.notifyNodeFound(nodeFound, deweyId);
		
		// if there is at least one match, store/transform it and fire a restart signal
		boolean restartTraversal = false;
		// Holds the pattern ids reported through `notifyMatchFound` since the last drain, so
		// without any report the method returns false.
		if (matchedPatterns != null && matchedPatterns.size() > 0)
		  {
			// The restart flag comes from the subclass and is requested only when at least one
			// pattern reported a match.
			restartTraversal = requiresRetraversal();
			for (Integer pId : this.matchedPatterns)
			  {
			    Pattern p = patternList.get(pId);
				
				while (p.hasMoreMatches())
					this.matches.add(p.getNextMatch());
			  }

			// In immediate mode the set is replaced after the hook, so the same matches are not
			// transformed again. In deferred mode they keep accumulating.
			if (transformImmediately)
			  {
				this.transformImmediately();
				matches = new TreeSet<Match>();
			  }
			matchedPatterns = null;
		  }
		return restartTraversal;
	  }
	  
	/**
	 * Every registered pattern is told, not only those listening for the modified node's type.
	 */
	public void notifyModification(PatternNodeHit pnh) throws XTCexception
	  {
		for (Pattern pattern : patternList)
			pattern.removeSubtreeAt(pnh.getHitDeweyId());
	  }
	 
	public void notifyMatchFound(int patternNo) 
	  {
	    if (matchedPatterns == null)
			matchedPatterns = new ArrayList<Integer>();
		matchedPatterns.add(patternNo);
	  }


    /**
     * Both base hooks throw. A subclass built with immediate mode on must override
     * `transformImmediately`, or the first reported match raises an exception.
     */
    protected void transformImmediately() throws XTCexception
      {
    	throw new XTCexception("AbstractTransformer [transformImmediately] this method has no effect.");
      }
    public void transformDeferred() throws XTCexception
      {
    	throw new XTCexception("AbstractTransformer [transformDeferred] this method has no effect.");
      }
    public abstract boolean requiresRetraversal();
    
    /**
     * Builds a numbered list; for the names "A" and "B" it returns "1. A\n2. B\n", and for an
     * empty list it returns "".
     */
    public String getMatchedPatternsAsString() 
	  {
		String result = "";
		int i = 0;
		for (String s : matchedPatternsAsStrings)
			result += ++i + ". " + s + "\n";
		return result;
	  }
    /**
     * Returns the field itself, so the caller sees later additions.
     */
    public ArrayList<String> getMatchedPatternsAsStringArray() 
	  { return matchedPatternsAsStrings; }

    
    
  // internal data representations ///////////////////////////////////////////////////////////////////////////
    protected class SubtreeRoot implements Comparable<SubtreeRoot>
      {
        private QgmTupleVariable tupVar;
        private LightID id;
        
        public SubtreeRoot(QgmTupleVariable tupVar, LightID id)
          {
    	    this.tupVar = tupVar;
    	    this.id = id;
          }
        
        public LightID getId() { return id; }
        public QgmTupleVariable getTupleVariable() { return tupVar; }
        
		/**
		 * Orders subtree roots by their id alone; the tuple variable plays no part.
		 */
		public int compareTo(SubtreeRoot other) { return this.id.compareTo(other.getId()); }
		
        public String toString() { return ""; }
        }
  }
