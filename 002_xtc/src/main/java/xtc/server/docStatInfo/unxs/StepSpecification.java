package xtc.server.docStatInfo.unxs;

import java.io.Serializable;

import xtc.server.docStatInfo.Axis;

/**
 * Specifies one move on an axis completely, including the recursion level.
 * (Needed to store and look up the PathCounts.)
 *
 * NOT threadsafe.
 */
public class StepSpecification implements Serializable {
	private static final long serialVersionUID = 1L;
	private int fromVocID;
	private int toVocID;
	private int recursionLevel;
	private Axis axis;
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) return false;
        StepSpecification rhs = (StepSpecification)obj;
        // Equality includes the axis, as hashCode does, so the child and descendant counts of a
        // step stay apart as map keys.
        return (fromVocID == rhs.fromVocID && toVocID == rhs.toVocID &&
                recursionLevel == rhs.recursionLevel && axis == rhs.axis);
	}
	
	@Override
	public int hashCode() {
		// Concatenates the digits without separators, so 1,23,4 and 12,3,4 give the same string
		// and the same hash. Throws NullPointerException when axis is null.
		return (String.valueOf(this.fromVocID) +
				String.valueOf(this.toVocID) +
				String.valueOf(this.recursionLevel) +
				this.axis.toString()).hashCode();
	}
	
	public StepSpecification(int fromVocID, int toVocID, int recursionLevel,
							 Axis axis) {
		this.fromVocID = fromVocID;
		this.toVocID = toVocID;
		this.recursionLevel = recursionLevel;
		this.axis = axis;
	}
	
	public int getFromVocID() {
		return this.fromVocID;
	}
	
	public int getToVocID() {
		return this.toVocID;
	}
	
	public int getRecursionLevel() {
		return this.recursionLevel;
	}
	
	@Override
	public String toString() {
		// Renders as from>axis>to(level), for example 3>CHILD>7(0). Throws NullPointerException
		// when axis is null.
		return this.fromVocID + ">" + this.axis.toString() + ">" + this.toVocID +
			"(" + this.recursionLevel + ")";
	}	
	
	/**
	 * @return the axis
	 */
	public Axis getAxis() {
		return axis;
	}
}
