/*
 * Holds one step of a pattern tree: the class a plan must be an instance of, its child steps, and
 * the candidate plans seen so far. Each candidate's dewey string and level are kept in two maps.
 * Callers feed plans in through leafNodeFound and innerNodeFound, then ask hasChild for a
 * candidate one level below a given dewey position. Once a candidate is used, remove drops it from
 * all three collections. The matched flag is only stored here; callers set and read it while
 * checking a whole pattern.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.xmlSvc2.optimizer.plans.Plan;

/**
 * Node of pattern tree.<br />
 * Can have parent node and chindren nodes.
 * 
 * @see TranslationPattern
 */
@SuppressWarnings("unchecked")
public final class PatternNode {
	private PatternNode parent;
	/**
	 * A plan must be an instance of this type to be recorded here as a candidate.
	 */
	private Class className;
	/**
	 * Candidates are kept in the order first reported. hitsDewey and hitsLevel hold each one's
	 * position and are kept in step by the found methods and remove.
	 */
	private ArrayList<Plan> potentialHits;
	private HashMap<Plan, String> hitsDewey;
	private HashMap<Plan, Integer> hitsLevel;
	private ArrayList<PatternNode> children;
	private boolean matched = false; // if during traversing tree it finds this matched node,
									 // for example: from is needed for For node to be stated matched
									 // when From does not exist there is no need for For to exist
	private PatternNode() {
		children = new ArrayList<PatternNode>();
		potentialHits = new ArrayList<Plan>();
		hitsDewey = new HashMap<Plan, String>();
		hitsLevel = new HashMap<Plan, Integer>();
	}
	
	@SuppressWarnings("unchecked")
	public PatternNode(Class className) {
		this();
		this.className = className;
	}
	
	@SuppressWarnings("unchecked")
	public PatternNode(Class className, PatternNode parent) {
		this(className);
		this.parent = parent;
	}
	
	public void setMatched(boolean matched) {
		this.matched = matched;
	}
	
	/**
	 * Keeps the given list itself, not a copy, so later changes to that list are seen by this
	 * node.
	 */
	public void setChildren(ArrayList<PatternNode> children) {
		this.children = children;
	}
	
	public boolean isMatch() {
		return this.matched;
	}
	
	public void matched(boolean match) {
		this.matched = match;
	}
	
	public PatternNode getParent() {
		return parent;
	}
	
	public Class getClassName() {
		return className;
	}

	public void addChild(PatternNode child) {
		children.add(child);
	}
	
	public ArrayList<PatternNode> getChildren() {
		// Returns a copy, so callers can iterate while the tree changes. Adding to the returned
		// list does not add a child; use addChild for that.
		return new ArrayList<PatternNode>(children);
	}
	
	public PatternNode getParentNode() {
		return parent;
	}

	/**
	 * Just puts element into list
	 * @param actual
	 */
	public void leafNodeFound(Plan actual, String dewey, int level) {
		if ( className.isInstance(actual) ) {
			// Only plans without children are recorded as leaves here. A plan reported again keeps
			// its single list entry, but its dewey and level are overwritten.
			if ( actual.getChildren().size() == 0 ) {
				if ( !potentialHits.contains(actual) )
					potentialHits.add(actual);
				hitsDewey.put(actual, dewey);
				hitsLevel.put(actual, level);
			}
		}
	}
	
	private boolean checkString(String check) {
		return check != null && check != "";
	}
	
	/**
	 * Just puts element into list
	 * @param actual
	 */
	public void innerNodeFound(Plan actual, String dewey, int level) {
		// Unlike leafNodeFound, this records a matching plan whatever its number of children.
		if ( className.isInstance(actual) ) {
			if ( !potentialHits.contains(actual) )
				potentialHits.add(actual);
			hitsDewey.put(actual, dewey);
			hitsLevel.put(actual, level);
		}
	}
	
	public void printHits() {

		for (Plan node : this.potentialHits)
			System.out.println(node.toString());
	}
	
	public void printHits(PatternNode pn) {

		for (PatternNode child : pn.getChildren()) {
			child.printHits();
			printHits(child);
		}
	}

	public void remove(Plan actual) {
		potentialHits.remove(actual);
		hitsDewey.remove(actual);
		hitsLevel.remove(actual);
	}

	public int numberOfHits() {
		return potentialHits.size();
	}
	
	public Plan checkParent(Plan parent) {
		if ( parent == null )
			return null;
		// Returns the first candidate, in insertion order, whose parent equals the given plan, or
		// null when none does.
		for (Plan plan : potentialHits ) {
			if ( plan.getParent() != null )
				if (plan.getParent().equals(parent) )
					return plan;
		}
		return null;
	}
	
	public Plan hasChild(String dewey, int level) {
		if (! checkString(dewey) && level < 0 )
			return null;
		for ( Plan plan : potentialHits ) {
			// A hit lies under the given position and exactly one level deeper. For dewey "1.2" at
			// level 1, a candidate at "1.2.3" on level 2 is returned, but not one on level 3. The
			// first such candidate in insertion order wins.
			if ( isDeweyPrefix(hitsDewey.get(plan), dewey) && (hitsLevel.get(plan) == (level + 1)) ) {
				return plan;
			}
		}
		return null;
	}
	
	private boolean isDeweyPrefix(String child, String dewey) {
		if ( !child.startsWith(dewey) )
			return false;
		// Worked cases: child "1.1.2" with dewey "1.1" passes, because the next child character is
		// a dot. Child "1.10" with dewey "1.1" fails, because the last dewey character and the
		// following child character are both digits. An empty dewey is a prefix of every child.
		if ( child.length() == dewey.length() || dewey.length() == 0 )
			return true;
		// The prefix must end on a component boundary, not inside a number.
		return !Character.isDigit(dewey.charAt(dewey.length() - 1))
				|| !Character.isDigit(child.charAt(dewey.length()));
	}
	
	public String getDewey(Plan plan) {
		return hitsDewey.get(plan);
	}
	
	public int getLevel(Plan plan) {
		// Plans never recorded, or already removed, give -1 instead of failing when the missing
		// Integer is unboxed.
		if ( hitsLevel.get(plan) == null )
			return -1;
		return hitsLevel.get(plan);
	}
}
