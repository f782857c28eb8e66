/*
 * Keeps NodeCounts for one axis entry, either one per recursion level or as a single record; the
 * constructor flag chooses which, once. In non-recursive mode every level argument is ignored and
 * all calls use singleCount. In recursive mode a level gets its NodeCounts on its first increment.
 * The getters return 0 for a level never incremented, and setPathCount does nothing for one.
 */
package xtc.server.docStatInfo.unxs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

class RecursionTable implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Hashtable<Integer, NodeCounts> table = null;
	
	private NodeCounts singleCount = null;
	
	private boolean recursive = false;
	
	public RecursionTable(boolean isReq){
		recursive = isReq;
		if (recursive) table = new Hashtable<Integer, NodeCounts>(37);
		else singleCount = new NodeCounts();
	}
	
	public void incrementDestination(int l){
		if (recursive) {
			// The level entry is created lazily, so only incremented levels appear in getLevels.
			if (!table.containsKey(l)) table.put(l, new NodeCounts());
			table.get(l).incrementDestinationCount();
		} else {
			singleCount.incrementDestinationCount();
		}
	}

	public void incrementSource(int l) {
		if (recursive) {
			if (!table.containsKey(l)) table.put(l, new NodeCounts());
			table.get(l).incrementSourceCount();
		} else {
			singleCount.incrementSourceCount();
		}
	}
	
	public int getSourceCount(int l){
		NodeCounts nodeCounts = null;
		if (recursive) nodeCounts = table.get(l);
		else nodeCounts = singleCount;
		if (nodeCounts == null) return 0;
		return nodeCounts.getSourceCount();
	}

	public int getDestinationCount(int l) {
		NodeCounts nodeCounts = null;
		if (recursive) nodeCounts = table.get(l);
		else nodeCounts = singleCount;
		if (nodeCounts == null) return 0;
		return nodeCounts.getDestinationCount();
	}
	
	public int getPathCount(int l) {
		NodeCounts nodeCounts = null;
		if (recursive) nodeCounts = table.get(l);
		else nodeCounts = singleCount;
		if (nodeCounts == null) return 0;
		return nodeCounts.getPathCount();
	}
	
	public void setPathCount(int count, int l) {
		NodeCounts nodeCounts = null;
		if (recursive) nodeCounts = table.get(l);
		else nodeCounts = singleCount;
		if (nodeCounts == null) return;
		nodeCounts.setPathCount(count);
	}
	
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream so = new ObjectOutputStream(out);
		so.writeObject(this);
		so.flush();
		return out.toByteArray();
	}
	
	public Integer[] getLevels(){
		// In recursive mode the levels come back in Hashtable iteration order, not sorted, and the
		// array is empty if nothing was incremented. In non-recursive mode the result is always
		// {0}, so callers loop exactly once.
		if (recursive){
			Integer[] lvls = new Integer[table.keySet().size()];
			table.keySet().toArray(lvls);
			return lvls;
		} else {
			return new Integer[]{new Integer(0)};
		}		
	}
	
	/**
	 * Expects a level returned by getLevels. Output looks like "(LVL:2 SRC:1 DST:3 DPC:4)". The
	 * LVL part appears only when recursive, and the DPC part only when the path count is above 0.
	 */
	public String toString(int lvl) {
		NodeCounts nodeCounts = null;
		if (recursive) nodeCounts = table.get(lvl);
		else nodeCounts = singleCount;
		
		String divisor = (nodeCounts.getPathCount()>0)?" DPC:" + nodeCounts.getPathCount(): "";
		String level = (recursive)?  "LVL:" + lvl + " ": "";
		return "(" + level + "SRC:" + nodeCounts.getSourceCount() + " DST:" + nodeCounts.getDestinationCount() + divisor + ")";
	}
	
}
