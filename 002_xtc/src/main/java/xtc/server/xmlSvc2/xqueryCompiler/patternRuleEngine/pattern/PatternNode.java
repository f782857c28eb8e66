package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

/**
 * One node of a pattern tree; the root collects hits for matchables and checks them against the
 * structure of its child pattern nodes, which are matched by class simple name and axis.
 */
public final class PatternNode {

	// -- fields
	
	public static final int PATTERN_CHILD_AXIS      = 0;
	public static final int PATTERN_DESCENDANT_AXIS = 1;

	public static final int PATTERN_ZERO_OCCURRENCE = 0;
	public static final int PATTERN_ONCE_OCCURRENCE = 1;
	public static final int PATTERN_MULT_OCCURRENCE = 2;
	public static final int PATTERN_STAR_OCCURRENCE = 3;
	
	private String                    patternClazzName;
	private int                       axis;
	private int                       occurrence;
	/**
	 * Cached by getPatternSize(false); -1 until first computed, and never reset, so children added
	 * after that are not counted.
	 */
	private int                       patternSize;    //total number of pattern nodes in this subtree (incl. this)
	/**
	 * Cached by getPatternSize(true); a zero-occurrence node counts as 0 together with its whole
	 * subtree.
	 */
	private int                       effectivePatternSize;    //number of pattern nodes in this subtree, skipping zero-occurrence subtrees

	private PatternNode               parent;
	private ArrayList<PatternNode>    children;

	private TreeSet<PatternNodeHit>   hits;
	private ProgrammedMatcher			programmedMatcher;

	// -- constructor

	public PatternNode(String patternClazzName, PatternNode parent, int axis, int occurrence,  ProgrammedMatcher programmedMatcher ) {
		this.patternClazzName = patternClazzName;
		this.parent           = parent;
		this.axis             = axis;
		this.occurrence       = occurrence;
		this.patternSize      = -1; //undetermined
		this.effectivePatternSize	= -1 ;
		this.programmedMatcher = programmedMatcher;
		
		children = new ArrayList<PatternNode>();
		hits     = new TreeSet<PatternNodeHit>();

		// Registering with the parent here means building a child is enough to attach it; adding
		// the same node again by hand would list it twice.
		if (parent != null)
			parent.addPatternNodeChild(this);	
	}

	// -- public methods

	public void   addPatternNodeChild(PatternNode node) {
		children.add(node);
	}

	public String getPatternClazzName() {
		return patternClazzName;
	}
	
	public boolean isPatternRoot() {
		return parent == null;
	}
	
	public boolean isLeafPatternNode() {
		return children.isEmpty();
	}

	/**
	 * Records a hit for the found matchable if its class name and axis fit this pattern node
	 * (and the programmed matcher, if any, accepts it), then passes the event on to all children.
	 * 
	 * @param matchable the matchable just found
	 * @param id its id
	 * @throws XTCexception 
	 */
	public void notifyNodeFound(Matchable matchable, LightID id) throws XTCexception {
		boolean add = false;
		if (matchable.getClass().getSimpleName().equals(patternClazzName)) {
			if    (axis == PATTERN_CHILD_AXIS) {
				
				Matchable parent = matchable.getParent();
				
				//parent is of correct type
				if (parent != null && (this.parent.getPatternClazzName().equals(matchable.getParent().getClass().getSimpleName()) )) 
					add = true;
				else if (parent == null) {
					System.out.println("warning parent in a child rel. was null");
				}
			
			} else { //descendant
				add = true;
			}
		}
			
		
		PatternNodeHit hit = new PatternNodeHit(matchable, id); 
	
		// The programmed matcher only sees hits that already fit class and axis; hits are kept in
		// id order and a second hit with an equal id is not added.
		if (add && (programmedMatcher == null || (programmedMatcher != null && programmedMatcher.match(hit)) ))  {
				
				hits.add(hit);
			}

		// Every child sees every found matchable, whether or not this node recorded a hit.
		for (PatternNode node : children) {
			node.notifyNodeFound(matchable, id);
		}
	}

	public boolean containsPossibleMatches() {
		return ! hits.isEmpty();
	}

	public boolean matchesStructure() {
		if (!isPatternRoot()) {
			System.out.println("Warning: method matches() called on non-root pattern node");
			return false;
		}

		if (! containsPossibleMatches()) {
			return false;
		} else {
			// The structure check assumes the root holds exactly one hit; with none or several it
			// reports failure and leaves the hits in place.
			if (hits.size()> 1) {
				System.out.println("Warning: root of pattern has multiple hits");
				return false;
			}
		}
		
		//descend depth first into children and walk up
		
		PatternNodeHit h = hits.first();
		boolean success = true;
		
		for (PatternNode child : children) {
			if (! child.matchesStructure( h )) {
				success = false;
				
				//prune this subhit
				clearPatternNode(h.getHitDeweyId());
				
				hits.remove(hits.first());
				break;
			}
		}
		
		//all OK
		return success;
	}

	/**
	 * Check each hit list for each of the children
	 * @param hit
	 * @return
	 */
	private boolean matchesStructure(PatternNodeHit hit) {
		//get all children pointers
		ArrayList<PatternNodeHit> hitsInContext = new ArrayList<PatternNodeHit>();
		for (PatternNodeHit thisHit : hits) {
			thisHit.getHitDeweyId();
			//collect hits that fall under this context
			if  (   (axis == PatternNode.PATTERN_CHILD_AXIS      && thisHit.getHitDeweyId().isChildOf(hit.getHitDeweyId()))
					||
					(axis == PatternNode.PATTERN_DESCENDANT_AXIS && thisHit.getHitDeweyId().isDescendantOf(hit.getHitDeweyId()))
			) {
					hitsInContext .add(thisHit);
			}
		}
		
		//an optional child (zero or star occurrence) may have no hits in context;
		//we do not return false here since we need to do more checks
		if  ((occurrence == PATTERN_ZERO_OCCURRENCE   || occurrence == PATTERN_STAR_OCCURRENCE) &&  
			 hitsInContext.size() == 0
		) {
			// optional child absent: nothing to check here
		} else {
			if (hitsInContext.size() == 0) {
				//a mandatory child is missing
				return false;
			}
		}

		//ok child hits satisfying axis conditions are in, now check also all their children
		ArrayList<PatternNodeHit> hitsInContextSOC = null;
		// A leaf has no sub-structure to check, so every hit in context counts.
		if (children.size() == 0) {
			hitsInContextSOC = hitsInContext;
		} else {
			hitsInContextSOC = new ArrayList<PatternNodeHit>();
			for (PatternNodeHit localHit : hitsInContext) {
				boolean allchooldrenok = true;
				for (PatternNode child : children) {
					// All children are evaluated even after one fails.
					if (!child.matchesStructure(localHit)) {
						allchooldrenok = false;
					}
				}
				if (allchooldrenok) {
					hitsInContextSOC.add(localHit);
				}
			}
		}
		
		//evaluate now according with our occurrence type
		//we satisfied sub-processing OK
			if    (occurrence == PATTERN_STAR_OCCURRENCE) {
				//means further of occurrence can match
				return true;
			} else if    (occurrence == PATTERN_ZERO_OCCURRENCE && hitsInContextSOC.size() == 0) {
				//satisfied mandotary subconditions
				return true;
			} else if    (occurrence == PATTERN_ONCE_OCCURRENCE && hitsInContextSOC.size() == 1) {
				//satisfied mandotary subconditions
				return true;
			} else if    (occurrence == PATTERN_MULT_OCCURRENCE && hitsInContextSOC.size() > 0) {
				//satisfied mandotary subconditions
				return true;
			} else {
				return false;
			}
	}
	
	public ArrayList<MatchNode> calculateNestedMatches() {
		if (containsPossibleMatches() && isPatternRoot()) {
			ArrayList<MatchNode> matchResults = new ArrayList<MatchNode>();
			// A leaf root turns each hit into a match; a root with children keeps a hit only if at
			// least one child contributed matches.
			if (isLeafPatternNode() ) {
				for (PatternNodeHit hit : hits) {
					matchResults.add(new MatchNode(hit));
				}
			} else {
				for (PatternNodeHit hit : hits) {
					MatchNode newMatchRoot = null;
					for (PatternNode child : children) {
						ArrayList<MatchNode> _matchResults = child.calculateNestedMatches(hit);
						if (_matchResults != null) {
							if (newMatchRoot == null) {
								newMatchRoot = new MatchNode(hit);
							}
							newMatchRoot.addChildMatchNodes(_matchResults);
						}
					}
					if (newMatchRoot != null) {
						matchResults.add(newMatchRoot);
					}
				}
			}
			
			// Hits are consumed here, so a second call returns an empty list until new hits
			// arrive.
			clearPatternNode();
			return matchResults;
		}
		
		return new ArrayList<MatchNode>(0);
	}
	
	public ArrayList<MatchNode> calculateNestedMatches(PatternNodeHit hit) {
	
		ArrayList<PatternNodeHit> hitsInContext = new ArrayList<PatternNodeHit>();
		for (PatternNodeHit thisHit : hits) {
			//collect hits that fall under this context
			if  (   (axis == PatternNode.PATTERN_CHILD_AXIS      && thisHit.getHitDeweyId().isChildOf(hit.getHitDeweyId()))
					||
					(axis == PatternNode.PATTERN_DESCENDANT_AXIS && thisHit.getHitDeweyId().isDescendantOf(hit.getHitDeweyId()))
			) {
				hitsInContext .add(thisHit);
			}
		}
		
		// null means this child does not match under the given hit; an empty list means an
		// optional child that matched nothing.
		if (hitsInContext .size() == 0 && occurrence != PatternNode.PATTERN_ZERO_OCCURRENCE && occurrence != PatternNode.PATTERN_STAR_OCCURRENCE) {
			return null;
		}
		
		ArrayList<MatchNode> matchResults = new ArrayList<MatchNode>();
		
		if (isLeafPatternNode() ) {
			for (PatternNodeHit _hit : hitsInContext) {
				matchResults.add(new MatchNode(_hit));
			}
		} else {
			for (PatternNodeHit _hit : hitsInContext) {
				MatchNode newMatchRoot = null;
				for (PatternNode child : children) {
					ArrayList<MatchNode> _matchResults = child.calculateNestedMatches(_hit);
					if (_matchResults != null) {
						if (newMatchRoot == null) {
							newMatchRoot = new MatchNode(_hit);
						} 
						newMatchRoot.addChildMatchNodes(_matchResults);
					}
				}
				
				//if there was at least one child that did contribute a match, retain this newMatchRoot
				if (newMatchRoot != null) {
					matchResults.add(newMatchRoot);
				}
			}
		}
		
			// The same occurrence rules as in matchesStructure, applied to the built match nodes
			// instead of hit counts.
			if    (occurrence == PATTERN_STAR_OCCURRENCE) {
				//means further of occurrence can match
				return matchResults;
			} else if    (occurrence == PATTERN_ZERO_OCCURRENCE && matchResults.size() == 0) {
				//satisfied mandotary subconditions
				return matchResults;
			} else if    (occurrence == PATTERN_ONCE_OCCURRENCE && matchResults.size() == 1) {
				//satisfied mandotary subconditions
				return matchResults;
			} else if    (occurrence == PATTERN_MULT_OCCURRENCE && matchResults.size() > 0) {
				//satisfied mandotary subconditions
				return matchResults;
			} else {
				return null;
			}
		
	}
	
	public int getPatternSize(boolean effectiveSizeLookongForContainers) {
		if (effectiveSizeLookongForContainers && effectivePatternSize != -1) {
			return effectivePatternSize;
		} else if (!effectiveSizeLookongForContainers && patternSize != -1) {
			return patternSize;
		} else {
			int patternSize = 0;
	
			//shortcut because of ? occurrence
			if (effectiveSizeLookongForContainers && occurrence == PatternNode.PATTERN_ZERO_OCCURRENCE) {
				effectivePatternSize = patternSize;
				return patternSize;
			}
	
			for (PatternNode child : children) {
				patternSize += child.getPatternSize(effectiveSizeLookongForContainers);
			}
			if (effectiveSizeLookongForContainers) {
				// Plus one for this node itself.
				effectivePatternSize =  ++patternSize;
			} else {
				this.patternSize =  ++patternSize;
			}
			return patternSize;
		}
	}

	/**
	 * Class names in depth-first preorder; the array is sized by the plain pattern size, so the
	 * total must equal the nodes reachable from here.
	 */
	public String[] listenesTo () {
		return listenesTo (new String[getPatternSize(false)], 0);
	}

	private String[] listenesTo(String[] listenesToList, int offset) {
		listenesToList[offset++] = this.patternClazzName;
		for (PatternNode child : children) {
			listenesToList = child.listenesTo(listenesToList, offset);
			// Each child's slice takes exactly its plain subtree size, which keeps the next
			// child's offset right.
			offset += child.getPatternSize(false);
		}
		return listenesToList;
	}
	
	public PatternNode[] exposePatternNodes() {
		return exposePatternNodes( new PatternNode [getPatternSize(false)], 0);
	}

	/**
	 * Same preorder layout as listenesTo, so index i in both arrays refers to the same node.
	 */
	private PatternNode[] exposePatternNodes(PatternNode[] patternNodeList, int offset) {
		patternNodeList[offset] = this;
		offset++;
		for (PatternNode child : children) {
			patternNodeList = child.exposePatternNodes(patternNodeList, offset);
			offset += child.getPatternSize(false);
		}
		return patternNodeList;
	}
	
	/**
	 * Remove hits that are equal to or descendants of the given id
	 * 
	 * @param id
	 */
	public void removeDescendantOrSelfOf(LightID id) {
		TreeSet<PatternNodeHit> _hits = new TreeSet<PatternNodeHit>();
		
		for (PatternNodeHit hit : hits) {
			if (! ( hit.getHitDeweyId().isDescendantOf(id) || hit.getHitDeweyId().equals(id))) {
				//only keep them if they are not in the context of the #pe variable
				_hits.add(hit);
			}
		}

		this.hits = _hits;
	}
	
	/**
	 * Method for the user to trigger a clearing of unused pattern nodes 
	 */
	public void clearPatternNode() {
		//just do this on a proper structure root node/prevent unnecssary deeper calls if not in a structure context
		if (isPatternRoot() && containsPossibleMatches()) {
			// Only the first, lowest-id, hit decides which child subtrees are pruned, even though
			// all root hits are dropped.
			LightID refID = hits.first().getHitDeweyId();
			hits = new TreeSet<PatternNodeHit>(); //make a new treeset
			
			for (PatternNode child : children) {
				child.clearPatternNode(refID); //remove children found for this found #ii node, i.e., remove its subtree
			}
		}
	}
	/**
	 * Infer whether the hits are part of the ref Node's subtree, either because we are looking for child or descendant nodes
	 * 
	 * @param refID
	 */
	private void clearPatternNode(LightID refID) {
			
		TreeSet<PatternNodeHit> _hits = new TreeSet<PatternNodeHit>();
		
		for (PatternNodeHit hit : hits) {
			// Only child-axis hits directly under refID are pruned, recursing with each pruned
			// hit's id; descendant-axis hits are always kept.
			if (axis == PatternNode.PATTERN_CHILD_AXIS) {
				if (hit.getHitDeweyId().isChildOf(refID)) {
					//prune this subtree
					for (PatternNode child : children) {
						child.clearPatternNode(hit.getHitDeweyId());
					}
				} else {
					_hits.add(hit);
				}
			} else { // descendant
				_hits.add(hit);
			}
		}
		
		this.hits = _hits;
	}
	
	public String generateMatchAccessJavaCode() {
		String code = "";
		if (!isPatternRoot()) {
			return code;
		}
		
		// The root variable always gets suffix 0, for example "Foo" gives foo0 and foo0MatchNode.
		String root = generateVariableForClassName(patternClazzName, 0);
		
		code+= "MatchNode " + root + "MatchNode = match.getMatchNode();\n";
		code+= 	patternClazzName + " " + root + " = (" + patternClazzName + ")" + root + "MatchNode.getHit().getHitMatchable();\n\n";
		 
		//map how often a certain class was seen as child
		HashMap<String, Integer> childOccurrences = new HashMap<String, Integer>();
		for (PatternNode child : children) {
			String     patternClazzName = child.getPatternClazzName();
			Integer oCount = childOccurrences.get(patternClazzName);
			int     cCount = -1;
			if (oCount != null) 
				cCount = oCount;
			
			// Counts start at 0 per class name; the shared map numbers repeated class names across
			// the whole tree, for example a second Bar anywhere gives bar1.
			childOccurrences.put(patternClazzName, ++cCount);
			
			code += child.generateMatchAccessJavaCode(childOccurrences, root, cCount);
		}
		
		return code;
	}
	
	private String generateMatchAccessJavaCode (HashMap<String, Integer> occurrences, String parentNode, int occurrence) {
		String code = "";
		String child = generateVariableForClassName(patternClazzName, occurrence);

		// The generated lookup asks the parent match node for the n-th match node of this class
		// name, n being the same counter used in the variable name.
		code+= "MatchNode " + child + "MatchNode = " + parentNode + "MatchNode.getMatchNode(" + occurrence + ", \"" + patternClazzName + "\");\n";
		code+= 	patternClazzName + " " + child + " = (" + patternClazzName + ")" + child + "MatchNode.getHit().getHitMatchable();\n\n";
		
		for (PatternNode _child : children) {
			String     patternClazzName = _child.getPatternClazzName();
			Integer oCount = occurrences.get(patternClazzName);
			int     cCount = -1;
			if (oCount != null) 
				cCount = oCount;
			
			occurrences.put(patternClazzName, ++cCount);
			
			code += _child.generateMatchAccessJavaCode(occurrences, child, cCount);
		}
		
		return code;
	}
	
	private String generateVariableForClassName(String patternClazzName, int occurence) {
		String varName = patternClazzName;

		//first char to lowercase
		varName = varName.substring(0,1).toLowerCase() + varName.substring(1);
			
		varName = varName + occurence;
		return varName;
	}

}
