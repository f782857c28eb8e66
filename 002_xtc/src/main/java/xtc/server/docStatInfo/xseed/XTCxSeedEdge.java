package xtc.server.docStatInfo.xseed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * XTCxSeedEdge class - an edge describes the relationship between the parents and children nodes of one node. 
 * It consists of tuples which describe the parent and child counters of the edge.
 *
 */
public class XTCxSeedEdge implements Serializable {

	private int vocID; // vocabulary ID; 
	
	
	/**
	 * Vector of tuples <parent_cnt, f(v)_cnt, parent_cnt, f(v)_cnt, ...>
	 */
	private ArrayList<Integer> pairs = new ArrayList<Integer>();
	
	
	/**
	 * Starts with no tuples; the counter vector grows only through the add and increment methods.
	 */
	public XTCxSeedEdge(int vocID) {
		this.vocID = vocID;
	}
	
	public XTCxSeedEdge(int vocID, ArrayList<Integer> pairs) {
		this.vocID = vocID;
		this.pairs = pairs;
	}
	
	/**
	 * Add a tuple <parent_cnt, f(v)_cnt>
	 */
	public void addPairs(){
		pairs.add(new Integer(0));
		pairs.add(new Integer(0));
		
	}
	
	public void addPair(int parent, int child){
		pairs.add(parent);
		pairs.add(child);
	}
	

	/**
	 * Add tuple <parent_cnt, f(v)_cnt> for recursion case (at the lowest position in the stack).
	 */
	public void addRecusionPair(){
		// Each insert at index 0 shifts every existing tuple up by one, so the pair indices held
		// by callers move by one as well.
		pairs.add(0, new Integer(0));
		pairs.add(0, new Integer(0));		
	}
	
	
	public int getNumPairs(){
		return pairs.size() / 2;
	}
	
	
	/**
	 * 
	 * @param pair
	 * @return The i-th child counter 
	 */
	public int getChild(int pair){
		return pairs.get(pair*2+1);	
	}
	
	/**
	 * 
	 * @param pair
	 * @return The i-th parent counter. 
	 */
	public int getParent(int pair){
		return pairs.get(pair*2);		
	}
	
	
	public int size(){
		return pairs.size();
	}
	
	
	public void incrementChild(int pair){
		// Appends zero tuples until the child slot exists: with 2 entries, incrementChild(1) needs
		// index 3, so one tuple is added first, giving <p0, c0, 0, 0>.
		while((pair*2+1) > pairs.size() ){
			addPairs();
		}
		
		Integer increased_pair = new Integer(pairs.get(pair*2+1).intValue() +1);
		pairs.set(pair*2+1, increased_pair);	
	}
	
	
	public void incrementParent(int pair){
		// Unlike incrementChild this never grows the vector, so the tuple must already exist.
		Integer increased_pair = new Integer(pairs.get(pair*2).intValue() +1);
		pairs.set(pair*2, increased_pair);
	}
	
	
	public int getVocID() {
		return vocID;
	}
	
	
	/**
	 * Equality check two edges. 
	 */
	@Override
	public boolean equals(Object obj){
		
		if (!(obj instanceof XTCxSeedEdge)) {
			return false;
		}
		
		XTCxSeedEdge edge = (XTCxSeedEdge) obj;
		
		// Equality uses only the vocabulary ID; the counter tuples are ignored, and hashCode is
		// not overridden.
		return edge.vocID == this.vocID;
	}
	
	@Override
	public String toString(){
		return (new Integer(vocID)).toString() + "-----"+ ">" + pairs.toString() + "\n";		
	}
	
}
