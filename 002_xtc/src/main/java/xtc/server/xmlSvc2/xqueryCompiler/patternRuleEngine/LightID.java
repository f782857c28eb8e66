package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.XTCexception;

/**
 * Tree position ID: one short division per level, with the root at [1]. Children start at 2 and
 * siblings count up by 1, so the second child of the root is 1.3.
 */
public final class LightID implements Comparable {
	
	// distance between the divisions of neighbouring siblings
	private final short distance = 1;
	// initial array size
	private final short initialArraySize = 8;
	
	// division values of the id; only the first size entries are used
	private short[] divisions;
	
	/**
	 * Number of divisions in use, always at least 1. The level is size - 1.
	 */
	private int size;
	
	public LightID() {
		divisions = new short[this.initialArraySize];
		this.size = 1;
			
		divisions[0] = distance;
	}
	
	private LightID(short[] divisions, int size) {
		this.divisions = divisions;
		this.size = size;
	}
	
	
	/**creates a childID for the current ID by adding a "2"
	 * @return the first child id
	 * @throws XTCexception
	 */
	public LightID createChild() throws XTCexception{
		// the index is full -> create a new index with double size
			
		int newSize = divisions.length;
		
		// The array doubles when size + 1 reaches its length. For example, with length 8 and size 7
		// the child gets a length of 16.
		if((size+1) >= divisions.length) {
			newSize = newSize * 2;
		}
		short[] dewIndex = new short[newSize];
		
		// copy existing deweyID
		System.arraycopy(divisions, 0, dewIndex, 0, size);
		
		dewIndex[size] = ((short) (distance * 2));
		return new LightID(dewIndex, size + 1);
	}
	
	
	/**
	 * The loop compares indices 0 through min, so it reads one index past the shorter ID's last
	 * division. For equal prefixes it relies on that slot holding an unequal value or zero
	 * padding.
	 */
	public LightID getLca(LightID lightID2) {
		int lastMatch = 0;
		int min = 0;
		// the minimum length is the minimum length of the two IDs
		min = getLevel() < lightID2.getLevel() ? getLevel() : lightID2.getLevel();
	
		short[] otherDivision = lightID2.getDivisions();
		
		// searching the lca between this id and the other one;
		// getting the longest common prefix
		for (lastMatch = 0; (lastMatch <= min) && (divisions[lastMatch] == otherDivision[lastMatch]); lastMatch++){
		}
		
		short[] dewIndex = new short[lastMatch];
		
	    // copy the max equal array
		System.arraycopy(divisions, 0, dewIndex, 0, lastMatch);
		
		return new LightID(dewIndex, lastMatch);
	}
	
	public LightID createNextSibling() throws XTCexception{
		
		short[] dewIndex = new short[divisions.length];
		
		
		// copy the parent ID 
		System.arraycopy(divisions, 0, dewIndex, 0, size-1);
		
		// Divisions are shorts, so after 32767 siblings this increment wraps to a negative value
		// and the order breaks.
		dewIndex[size-1] = (short) (divisions[size-1] + 1);
		
		return new LightID(dewIndex, size);
	}
	
	
	public LightID getParent() throws XTCexception{
		// creates a parent ID by removing the last "depth"
		
		if(size == 1) {
			// The root has no parent.
			return null;
		}
		int newSize = divisions.length;
		
		// The array shrinks by half only when it is larger than the initial 8 and the parent's
		// size fits in half of it.
		if (newSize > initialArraySize && (getLevel()<(newSize/2))) {
			newSize = newSize/2;
		}
		
		short[] dewIndex = new short[newSize];
		
		// copy the parent ID 
		System.arraycopy(divisions, 0, dewIndex, 0, getLevel());
		
		return new LightID(dewIndex, getLevel());
	}
	


	public int getLevel() {
		return size-1;
	}
	
	
	/**
	 * This overloads equals instead of overriding equals(Object), so collections and Object
	 * comparisons still use identity.
	 */
	public boolean equals(LightID lightID2){
		if(lightID2.getLevel() != getLevel()){
			return false;
		}
		short[] otherDivisions = lightID2.getDivisions();
		
		for (int i = 0; i < lightID2.getLevel()+1; i++) {
			if(divisions[i] != otherDivisions[i]) {
				return false;
			}
		}
		return true;
	}

	public boolean isDescendantOf(LightID lightID2){
		// checks if this id is a descendant of the given id lightID2
		// is descendant if its length is higher and the segments until the length of the parent ID are equal
		if(lightID2.getLevel() >= getLevel()){
			return false;
		}
		short[] otherDivisions = lightID2.getDivisions();
		
		for (int i = 0; i < lightID2.getLevel()+1; i++) {
			if(divisions[i] != otherDivisions[i]) {
				return false;
			}
		}
		return true;
	}	
	
	public boolean isChildOf(LightID lightID2) {
		// if the length is larger by 1 as the length of lightID2 and all segments until that length are equal
		if (!isDescendantOf(lightID2)) {
			return false;
		}
		if ((getLevel() - 1) != lightID2.getLevel()) {
			return false;
		}
		return true;
	}
	
	
	@Override
	public int compareTo(Object o) {
		
		int lastMatch = 0;
			
		int min = 0;
		LightID toComp = (LightID) o;
		min = getLevel() < toComp.getLevel() ? getLevel() : toComp.getLevel();
	
		short[] otherDivision = toComp.getDivisions();
		
		for (lastMatch = 0; (lastMatch <= min); lastMatch++){
				
			if (divisions[lastMatch] < otherDivision[lastMatch]) {
				return -1;
			}
			else if (divisions[lastMatch] > otherDivision[lastMatch]) {
				return 1;
			}
			
		}	
		
		// the common prefix is equal; the shorter id comes first
		if(getLevel()<toComp.getLevel()) {
			return -1;
		}
		else if(getLevel()>toComp.getLevel()) {
			return 1;
		}
		
		// the ids are equal
		return 0;
		
	}
	
	private short[] getDivisions() {
		return divisions;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(size*2);
		for (int i=0; i<(size-1); i++) {
			sb.append(divisions[i] + ".");
		}
		sb.append(divisions[size-1]);
		return sb.toString();
	}
}
