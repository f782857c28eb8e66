package xtc.server.xmlSvc2.optimizer.translator.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;

/**
 * Subclasses set the pattern root through setParentNode and implement translate; until then every
 * notification is ignored.
 */
public abstract class AbstractPattern implements TranslationPattern {
	private PatternNode rootOfPattern;
	private boolean isMatch = false;
	private static final boolean DEBUG = false;
	private int matchesCount = 0;
	private ArrayList<Plan> results;
	private int varCount = 0;
	
	public AbstractPattern() {
		results = new ArrayList<Plan>();
	}

	@Override
	public void notifyLeafNodeFound(Plan node, TranslationContext context, String dewey, int level) {
		// if we don't have set our pattern yet, exit
		if ( this.rootOfPattern == null ) {
			return;
		}
		// The root records the node first, then every pattern node below it; each keeps only
		// instances of its own class.
		rootOfPattern.leafNodeFound(node, dewey, level);
		
		notifyAllNodeFound(this.rootOfPattern, node, dewey, level, false);
	}

	@Override
	public void notifyInnerNodeFound(Plan node, TranslationContext context, String dewey, int level) {
		
		// if we don't have set our pattern yet, exit
		if ( this.rootOfPattern == null ) {
			return;
		}
		
		rootOfPattern.innerNodeFound(node, dewey, level);
		
		notifyAllNodeFound(this.rootOfPattern, node, dewey, level, true);
	}

	@Override
	public void notifySubtreeFinished(Plan node, TranslationContext context, String dewey, int level) {

		// if we don't have set our pattern yet, exit
		if ( this.rootOfPattern == null ) {
			return;
		}
		
		// Translation is only attempted once a node of the root's class has had its whole subtree
		// reported.
		if ( this.rootOfPattern.getClassName().isInstance(node) ) {
			// Single-node pattern: the node itself is the only result, and it is dropped from the
			// root's hits so it is never translated twice.
			if ( this.rootOfPattern.getChildren().size() == 0 ) {
				if ( !this.results.contains(node) )
					results.add(node);
				
				try {
					translate(node, context, results);
				} catch (TranslationException e) {
					e.printStackTrace();
				}
				this.results.clear();
				rootOfPattern.remove(node);
				
			} else {
				
					//check if our node has children at all
				if ( node.getChildren().size() == 0 ) {
					this.results.clear();
					rootOfPattern.remove(node);
					return;
				}
				
				// now node found should match our pattern to its full length
				if ( checkPatternForMatch(this.rootOfPattern, node, dewey, level) ) {
					try {
						translate(node, context, results);
					} catch (TranslationException e) {

						e.printStackTrace();
					}
				}
				// clear results
				this.results.clear();
					
			}
		}
	}

	/**
	 * Checks if all leaf nodes matches our node from pattern
	 */
	private final boolean checkPatternForMatch(PatternNode pn, Plan actual, String dewey, int level) {
		
		// at first set match to true
		isMatch = true;
		//traverse pattern
		traversePatternTree(actual, dewey, level, pn);
		//check if it is pattern as a whole
		checkPattern(pn);
		// remember isMatch
		boolean isMatch = this.isMatch;
		// remove it from node stack
		if ( isMatch ) 
			pn.remove(actual);
		
		// reset match parameter
		this.isMatch = false;
		
		// reset all nodes from True to false
		
		pn.setMatched(false);
		// Flags are cleared on every node, so the next check does not inherit matches from this
		// one.
		resetPatternMatched(pn);
		return isMatch;
	}
	
	/**
	 * ANDs every descendant's flag into isMatch, so a match needs every pattern node below the
	 * root to have been hit.
	 */
	private final void checkPattern(PatternNode pn) {
		for (PatternNode child : pn.getChildren() ) {
			patternMatched(child.isMatch());
			// check it's children
			checkPattern(child);
		}
	}
	
	private final void resetPatternMatched(PatternNode pn) {
		for (PatternNode child : pn.getChildren() ) {
			child.setMatched(false);
			resetPatternMatched(child);
		}
	}
	
	private final void patternMatched(boolean matched) {
		this.isMatch = this.isMatch && matched;
	}
	
	/**
	 * Walks pattern and plan together. A hit counts under the current node if its dewey starts
	 * with the current dewey and its level is one deeper, e.g. "1.2" at level 2 accepts "1.2.3" at
	 * level 3. Only the first such hit per pattern child is taken, and it is removed from that
	 * child's candidates.
	 */
	private final void traversePatternTree(Plan actual, String dewey, int level, PatternNode pn) {
		if ( actual.getChildren().size() > 0 ) {
			
			for (PatternNode child : pn.getChildren() ) {
				if ( pn.numberOfHits() > 0 && child.numberOfHits() > 0 ) {
					
					Plan node = null;
					if ((node = child.hasChild(dewey, level)) != null) {
						String newDewey = child.getDewey(node);
						int newLevel = child.getLevel(node);
						
						child.remove(node);
						child.matched(true);
						if ( !results.contains(node) ) results.add(node);
						
						traversePatternTree(node, newDewey, newLevel, child);
					}
				}
			}
		}
	}

	/**
	 * Recurses through the whole pattern tree, so nodes at any depth receive the plan node.
	 */
	private final void notifyAllNodeFound(PatternNode pn, Plan node, String dewey, int level, boolean inner) {
		for (PatternNode child : pn.getChildren() ) {
			if ( inner ) 
				child.innerNodeFound(node, dewey, level);
			else
				child.leafNodeFound(node, dewey, level);
			if ( child.getChildren().size() > 0 )
				notifyAllNodeFound(child, node, dewey, level, inner);
		}
	}
	
	protected abstract void translate(Plan actual, TranslationContext context, ArrayList<Plan> list) throws TranslationException;
	
	protected void setParentNode(PatternNode node) {
			rootOfPattern = node;
	}
	

	public int getMatchesCount() {
		return matchesCount;
	}

	public void resetMatchesCount() {
		this.matchesCount = 0;
	}
	
	protected void increaseMatchesCount() {
		this.matchesCount++;
	}
}
