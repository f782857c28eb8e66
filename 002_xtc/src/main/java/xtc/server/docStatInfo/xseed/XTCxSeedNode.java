package xtc.server.docStatInfo.xseed;

/**
 * XTCxSeedNode - Vertex Class 
 *
 */
public class XTCxSeedNode {
	private int vertex_vocID;
	
	// Estimated cardinality (the amount of appearancies of this node) - f(v)
	private int estimated_cardinality;
	
	private double fsel; //forward selectivity
	private double bsel; //backward selectivity
	
	private String label; // String representation of the vertex. 
	private String axis;

	//Next child index denotes the first child in the adjacency vector
	private int next_child_index; // Chd_CNT in the kernel.
	
	//Denotes the recursion level, e.g. /a/a/a: the recursion_level of a value is 2.
	private int recursionLevel; //NextRecursiveLevel in the adjacency vector
	
	private int query_index;
	
	private boolean stop = false;
	
	private String deweyID = null;
	private boolean isPredicate = false;

	
	/**
	 * The label is always the decimal form of the vocabulary ID; the axis stays null here.
	 */
	public XTCxSeedNode(int vertex_vocID, int estimated_cardinality, double fsel, double bsel, int next_child_index, int recursionLevel, String id) {
		this.vertex_vocID = vertex_vocID;
		label = Integer.toString(vertex_vocID);
		this.estimated_cardinality = estimated_cardinality;
		this.fsel = fsel;
		this.bsel = bsel;
		this.label = Integer.toString(vertex_vocID);
		this.next_child_index = next_child_index;
		this.recursionLevel = recursionLevel;
		this.deweyID = id;
	}
	
	/**
	 * Counters, selectivities and the Dewey ID stay at their defaults (0, 0.0, null) in this form.
	 */
	public XTCxSeedNode(int vertex_vocID, String axis, boolean isPredicate) {
		this.vertex_vocID = vertex_vocID;
		label = Integer.toString(vertex_vocID);
		this.axis = axis;
		this.isPredicate = isPredicate;
	}
	
	
	public int getChd_CNT() {
		return this.next_child_index;
	}
	
	public String getDeweyID() {
		return deweyID;
	}
	
	
	/**
	 * Moves the index of the next child to visit in the adjacency vector one step forward.
	 */
	public void incrementChd_CNT() {
		this.next_child_index += 1;
	}
	
	
	public int getVertex() {
		return this.vertex_vocID;
	}

	/**
	 * @param vertex_vocID the vertex to set
	 */
	public void setVertex(int vertex_vocID) {
		this.vertex_vocID = vertex_vocID;
	}

	/**
	 * @return the fsel
	 */
	public double getFsel() {
		return fsel;
	}

	/**
	 * @param fsel the fsel to set
	 */
	public void setFsel(double fsel) {
		this.fsel = fsel;
	}

	/**
	 * @return the bsel
	 */
	public double getBsel() {
		return bsel;
	}

	/**
	 * @param bsel the bsel to set
	 */
	public void setBsel(double bsel) {
		this.bsel = bsel;
	}
	
	/**
	 * @return the cardinality
	 */
	public int getCardinality() {
		return estimated_cardinality;
	}


	/**
	 * @param estimated_cardinality the cardinality to set
	 */
	public void setCardinality(int estimated_cardinality) {
		this.estimated_cardinality = estimated_cardinality;
	}

	/**
	 * @return the stop
	 */
	public boolean getStop() {
		return stop;
	}

	/**
	 * @param stop the stop to set
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
	}
	
	/**
	 * @return the recursionLevel
	 */
	public int getRecursionLevel() {
		return recursionLevel;
	}

	/**
	 * @param recursionLevel the recursionLevel to set
	 */
	public void setRecursionLevel(int recursionLevel) {
		this.recursionLevel = recursionLevel;
	}
	
	/**
	 * @return the axis
	 */
	public String getAxis() {
		return axis;
	}


	/**
	 * @param axis the axis to set
	 */
	public void setAxis(String axis) {
		this.axis = axis;
	}


	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	
	public void setQueryIndex(int query_index)
	{
		this.query_index = query_index;
	}
	
	public int getQueryIndex()
	{
		return query_index;
	}


	/**
	 * 
	 * @return true - if this XTCxSeedNode is a Predicate
	 */
	public boolean isPredicate() {
		return isPredicate;
	}

	/**
	 * Two nodes are equal if they have the same vocabulary 
	 * ID and have the same axis.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof XTCxSeedNode)) {
			return false;
		}
		
		XTCxSeedNode node = (XTCxSeedNode) o;
		
		// The axis is compared by its text, and two null axes also match.
		return node.vertex_vocID == vertex_vocID
				&& (axis == null ? node.axis == null : axis.equals(node.axis));
	}
	
	/**
	 * Consistent with equals: built from the vocabulary ID and the axis.
	 */
	@Override
	public int hashCode() {
		return 31 * vertex_vocID + (axis == null ? 0 : axis.hashCode());
	}
	
	/**
	 * Uses the label and the axis of this node and builds
	 * a string from them;
	 */
	@Override
	public String toString() {
		// The label stands for the vocabulary ID, so this prints the axis and the numeric ID.
		return "\t" + this.axis + " " +  this.label;
	}
	
}
