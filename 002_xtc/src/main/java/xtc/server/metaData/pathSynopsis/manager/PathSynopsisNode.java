package xtc.server.metaData.pathSynopsis.manager;

import xtc.server.metaData.pathSynopsis.PsNode;

/**
 * A node of a {@link PathSynopsis}: one distinct path of element (node type 1) or attribute
 * (node type 0) names, identified by its PCR, with the number of its instances, the number of
 * updates and the average length of their content.
 */
public class PathSynopsisNode implements PsNode {

	protected final byte nodeType;
	protected final int pcr;
	protected final int vocId;
	protected final int level;
	protected final String name;
	protected final PathSynopsisNode parent;
	protected final PathSynopsis ps;
	protected PathSynopsisNode[] children;

	protected int count;
	protected int updateCount = 0;
	protected double avgCntLength = 0;
	/** true once the node has been written to storage */
	protected volatile boolean stored = false;

	public PathSynopsisNode(int vocId, int pcr, String name, byte nodeType, PathSynopsisNode parent,
			PathSynopsis ps, int count) {
		this.vocId = vocId;
		this.pcr = pcr;
		this.name = name;
		this.nodeType = nodeType;
		this.parent = parent;
		this.ps = ps;
		this.count = count;

		// Starts empty rather than null, so hasChild and getChildren need no null check.
		children = new PathSynopsisNode[0];

		if (parent != null) {
			// Registering here makes every node built with a parent reachable from it, with no
			// separate add step.
			parent.addChild(this);
			// as in the DeweyIDs, an attribute lies two levels below its element (the attribute
			// root in between)
			level = parent.getLevel() + ((nodeType == 0) ? 2 : 1);
		} else {
			// Only a node without a parent, the root, is at level 0.
			level = 0;
		}
	}

	/**
	 * The array grows by one element per added child, which fits the small fan-out of a path
	 * synopsis.
	 */
	private void addChild(PathSynopsisNode child) {
		PathSynopsisNode[] tempChildArr = new PathSynopsisNode[children.length + 1];
		System.arraycopy(children, 0, tempChildArr, 0, children.length);
		tempChildArr[children.length] = child;
		// The array is replaced, not changed in place, so an array already returned by getChildren
		// keeps its old length.
		children = tempChildArr;
	}

	/**
	 * @return the child with the vocabulary ID and node type, or null
	 */
	public PathSynopsisNode hasChild(int vocId, byte nodeType) {
		for (PathSynopsisNode c : children) {
			// Both vocId and node type must match, so an element and an attribute with the same
			// name are distinct children.
			if (c.getNodeType() == nodeType && c.getVocID() == vocId)
				return c;
		}
		return null;
	}

	public PathSynopsisNode[] getChildren() {
		return children;
	}

	@Override
	public int getLevel() {
		return level;
	}

	public byte getNodeType() {
		return nodeType;
	}

	public PathSynopsisNode getParent() {
		return parent;
	}

	@Override
	public int getPCR() {
		return pcr;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getVocID() {
		return vocId;
	}

	public PathSynopsis getPathSynopsis() {
		return ps;
	}

	public int getCount() {
		return count;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void increaseUpdateCount(int delta) {
		updateCount += delta;
	}

	public double getAvgCntLength() {
		return avgCntLength;
	}

	public void setAvgCntLength(double avgCntLength) {
		this.avgCntLength = avgCntLength;
	}

	/**
	 * Adds delta instances whose content has the given length; the average content length is
	 * kept over all instances.
	 */
	public void updateCount(int delta, int stringLength) {
		int oldCount = count;
		count += delta;
		if (count > 0) {
			// Weighted by instance count. For example, 2 instances averaging 10 plus 1 instance of
			// length 4 gives (10*2 + 1*4)/3 = 8. A negative delta removes stringLength-long
			// content from the average.
			avgCntLength = (avgCntLength * oldCount + delta * (double) stringLength) / count;
		} else {
			// At a zero or negative count the average is reset, which avoids a division by zero or
			// a negative average.
			avgCntLength = 0;
		}
	}

	/**
	 * @return true once the node has been written to storage
	 */
	public boolean isStored() {
		return stored;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}

	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		info.append("PSNode " + pcr + "; VocID: " + vocId + "; NT: " + nodeType + "; ");
		if (parent != null)
			info.append("Parent: " + parent.getPCR() + "; ");
		else
			info.append("Rootnode; ");
		info.append("Level: " + getLevel() + "; Count: " + count);
		return info.toString();
	}
}
