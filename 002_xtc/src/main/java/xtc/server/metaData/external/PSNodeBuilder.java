package xtc.server.metaData.external;

import java.util.ArrayDeque;
import java.util.Deque;

import xtc.server.metaData.pathSynopsis.PathSynopsisSnapshotBuilder;

/**
 * Builds a PSNode tree from nested startNode/endNode calls. The stack holds the currently open
 * ancestors, innermost first.
 */
public class PSNodeBuilder implements PathSynopsisSnapshotBuilder
{
	private Deque<PSNode> stack = new ArrayDeque<PSNode>(20);
	
	private PSNode root = null;
	
	/* (non-Javadoc)
	 * @see xtc.server.metaData.pathSynopsis.PathSynopsisSnapshotBuilder#endNode()
	 */
	@Override
	public void endNode()
	{
		this.stack.pop();
	}

	/* (non-Javadoc)
	 * @see xtc.server.metaData.pathSynopsis.PathSynopsisSnapshotBuilder#startNode(int, int, java.lang.String, byte, int)
	 */
	@Override
	public void startNode(int pcr, int vocID, String nodeName, byte nodeType,
			int count)
	{
		// An empty stack means this is the first node, and it becomes the root.
		PSNode parent = stack.peek();
		PSNode node = new PSNode(pcr, vocID, nodeName, count);
		
		if (parent != null)
			parent.addChild(node);
		else if (root == null)
			root = node;
		
		stack.push(node);
	}
	
	/**
	 * Returns the first node started, also after all nodes have ended; null before any node.
	 */
	public PSNode getRoot()
	{
		return root;
	}
}
