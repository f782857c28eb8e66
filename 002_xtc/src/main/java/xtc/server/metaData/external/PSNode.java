/*
 * One node of a serializable path synopsis tree, with its own fields and an ordered list of child
 * nodes appended by addChild.
 */
package xtc.server.metaData.external;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class PSNode implements Serializable
{
	private static final long serialVersionUID = 1L;
	private LinkedList<PSNode> children = new LinkedList<PSNode>();
	
	private int pcr;
	/**
	 * Vocabulary ID of this path synopsis node.
	 */
	private int vocID;
	private String nodeName;
	
	private int count;

	public PSNode(int pcr, int vocID, String nodeName, int count)
	{
		super();
		this.pcr = pcr;
		this.vocID = vocID;
		this.nodeName = nodeName;
		this.count = count;
	}
	
	public void addChild(PSNode newChild)
	{
		children.add(newChild);
	}
	
	public List<PSNode> getChildren()
	{
		// The clone is a shallow copy of the list: callers can't change this node's child list
		// through it, but they share the child objects.
		return (List<PSNode>) children.clone();
	}

	public int getPcr() {
		return pcr;
	}

	public int getVocID() {
		return vocID;
	}

	public String getNodeName() {
		return nodeName;
	}

	public int getCount() {
		return count;
	}
	
	@Override
	public String toString()
	{
		return getNodeName();
	}
}
