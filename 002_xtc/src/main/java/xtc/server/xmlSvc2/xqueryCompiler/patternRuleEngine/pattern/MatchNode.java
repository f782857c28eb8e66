package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.ArrayList;

import xtc.server.XTCexception;

/**
 * A node in the match tree. This is used to save matches of a pattern, which is rooted at the
 * left-most node with the distinct feature. This node stores the Matchable 
 * which is an instance of this pattern node and preserves the DeweyID. In addition, MatchNode
 * saves all Matchable of this pattern node's descendant axes.
 */
public class MatchNode{
	private PatternNodeHit nodeHit;
	private ArrayList<MatchNode> childMatchNodes;
	
	public MatchNode(PatternNodeHit nodeHit){
		this.nodeHit = nodeHit;
		childMatchNodes = new ArrayList<MatchNode>();
	}
	
	public void addChildMatchNode(MatchNode node){
		// Duplicates are not checked.
		childMatchNodes.add(node);  
	}  
	
	public void addChildMatchNodes(ArrayList<MatchNode> nodes){
		childMatchNodes.addAll(nodes);
	}
	
	public PatternNodeHit getHit(){
		return nodeHit;
	}
	
	public ArrayList<MatchNode> getChildMatchNodes(){
		return childMatchNodes;
	}
	
	
	/**
	 * Finds the child match node at the given position among those whose matchable has the given class name.
	 * 
	 * @param pos position among the child match nodes with that class name (from 0-n)
	 * @param nodeName simple class name of the matchable
	 * @return the match node, or null if there is none
	 */
	public MatchNode getMatchNode(int pos, String nodeName) throws XTCexception{
		// i counts only children whose class name matches. For example, with children A, B, A, a
		// call with pos 1 and "A" returns the third child.
		int i = 0;
		for (MatchNode matchNode : childMatchNodes) {
			if( matchNode.getHit().getHitMatchable().getClass().getSimpleName().equals(nodeName)) {
				if (pos == i) {
					return matchNode;
				} else {
					i++;
				}
			}
		}
		return null;
	}
	
	/**
	 * Finds all child match nodes whose matchable has the given class name.
	 * 
	 * @param nodeName simple class name of the matchable
	 * @return the matching child match nodes
	 */
	public ArrayList<MatchNode> getMatchNodes(String nodeName) throws XTCexception{
		// This returns an empty list, not null, when nothing matches.
		ArrayList<MatchNode> result = new ArrayList<MatchNode>(2);
		for (MatchNode matchNode : childMatchNodes) {
			if(matchNode.getHit().getHitMatchable().getClass().getSimpleName().equals(nodeName)) {
				result.add(matchNode);	
			}
		}
		return result;
	}
	
	public String toString() {
		return toString("");
	}
	
	private String toString(String indent) {
		String result;
		result = indent + nodeHit.toString() + "\n";
		for (MatchNode matchNode : childMatchNodes) {
			// Each deeper level is indented by two more spaces.
			result += matchNode.toString(indent + "  ");
		}
		return result;
	}
}
