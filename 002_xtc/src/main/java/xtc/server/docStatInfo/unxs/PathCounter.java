/*
 * Derives steps from a stack of open nodes, each step going from an ancestor to the top node, and
 * counts how many distinct paths lead to each step. For each ancestor index from 1 to size-2,
 * computePath records a DESCENDANT step. It also records a CHILD step when that ancestor is the
 * direct parent, and each record is paired with the vocids above the ancestor. Records go into a
 * set, so the same step with the same prefix counts once. getCounts turns the set into a count per
 * step.
 */
package xtc.server.docStatInfo.unxs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import xtc.server.docStatInfo.Axis;

public class PathCounter {
	private boolean recursive;
	private Set<SinglePathCount> paths = new HashSet<SinglePathCount>();

	public PathCounter(boolean isSchemaRecursive){
		super();
		recursive = isSchemaRecursive;
	}
	
	public void computePath(Stack<UNXS.ContentHandler.Node> pathStack){
		// A stack of vocids [r, a, b] gives only index 1. That yields DESCENDANT a→b and CHILD
		// a→b, both with path [r].
		if (pathStack.size() < 3) return;		
		int pathLenght = pathStack.size() - 2;
		for (int i = 1; i <= pathLenght; i++) 
			computePathToIndex(pathStack, i);
	}
	
	private void computePathToIndex(Stack<UNXS.ContentHandler.Node> st, int idx){
		int length = st.size() - 2;	// index of the node directly above the last one
		int last = st.size()-1;		// last index
		int recursionDepth = 0;

		// List of vocids
		ArrayList<Integer> path = new ArrayList<Integer>();
		for (UNXS.ContentHandler.Node node : st.subList(0, idx)) {
			path.add(node.getVocID());
			// In recursive mode, counts how many nodes in the prefix share the vocid of the top
			// node's parent. With stack [1, 5, 5, 9], index 2 has prefix [1, 5] and depth 1, while
			// index 1 has prefix [1] and depth 0. In non-recursive mode the depth is always 0.
			if (recursive && node.getVocID() == st.get(length).getVocID()) recursionDepth++;
		}

		//// Compute new counts for the path		
		// 1) counts for //-axis
		SinglePathCount newPath = new SinglePathCount();
		newPath.step = new StepSpecification(st.get(idx).getVocID(), st.get(last).getVocID(), recursionDepth, Axis.DESCENDANT);
		newPath.path = path;
		// The HashSet uses SinglePathCount's equals and hashCode, so a record with an equal step
		// and path is not added twice.
		paths.add(newPath);

		// 2) counts for child-axis if direct parent 
		if (idx == length) {
			newPath = new SinglePathCount();
			newPath.step = new StepSpecification(st.get(idx).getVocID(), st.get(last).getVocID(), recursionDepth, Axis.CHILD);
			newPath.path = path;
			paths.add(newPath);
		}
	}
	
	public Map<StepSpecification, Integer> getCounts() {
		Hashtable<StepSpecification, Integer> countsMap = new Hashtable<StepSpecification, Integer>(paths.size());
		for (SinglePathCount pc : paths) {
			// Each count is the number of distinct prefixes recorded for that step. The same step
			// reached under [1] and under [2] counts 2.
			if (countsMap.containsKey(pc.step)) countsMap.put(pc.step, countsMap.get(pc.step) + 1);
			else countsMap.put(pc.step, 1);
		}
		return countsMap;
	}
	
	@Override
	public String toString(){
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		for (SinglePathCount spc : paths) out.println(spc);
		return sw.toString();
	}
	
	/**
	 * Equality compares the step through StepSpecification.equals and compares the path by its
	 * contents. hashCode combines the same two parts, so it stays consistent with equals.
	 */
	public class SinglePathCount {
		public StepSpecification step;
		public ArrayList<Integer> path;

		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;	    
			if (obj == this) return true;
			if (obj.getClass() != getClass()) return false;
			SinglePathCount rhs = (SinglePathCount) obj;
			return (step.equals(rhs.step) && path.size() == rhs.path.size() && path.equals(rhs.path));
		}

		@Override
		public int hashCode() {
			return step.hashCode() + path.hashCode();
		}
		
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append("[Step: ").append(step).append(" Path: ").append(path);
			return sb.append("]").toString();
		}
	}
}
