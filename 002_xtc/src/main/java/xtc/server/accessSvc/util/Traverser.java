package xtc.server.accessSvc.util;

import java.util.List;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Depth-first walk over a subtree that only uses navigation calls (first/last child,
 * next/previous sibling, attributes); subclasses bind the calls to a node or record manager.
 */
public abstract class Traverser {

	/** walks children from the last to the first, a node after its children */
	public static final int POST_ORDER = 0;

	/** walks children from the first to the last, a node before its children */
	public static final int PRE_ORDER = 1;

	/** maximum number of nodes visited per run, -1 for no limit */
	protected final int size;

	/** handed in by the subclasses, not used by the walk */
	protected final boolean readHazardously;

	protected Traverser(int size, boolean readHazardously) {
		this.size = size;
		this.readHazardously = readHazardously;
	}

	protected abstract XTCnode getNextSibling(XTCtransaction t, XTCnode node) throws XTCexception;

	protected abstract XTCnode getFirstChild(XTCtransaction t, XTCnode node) throws XTCexception;

	protected abstract XTCnode getPrevSibling(XTCtransaction t, XTCnode node) throws XTCexception;

	protected abstract XTCnode getLastChild(XTCtransaction t, XTCnode node) throws XTCexception;

	protected abstract List<XTCnode> getAttributes(XTCtransaction t, XTCnode node) throws XTCexception;

	/**
	 * Walks the subtree of start.
	 * 
	 * @param order
	 *            {@link #POST_ORDER} or {@link #PRE_ORDER}
	 * @param attributes
	 *            1 to read the attributes of every element, 0 to skip them
	 * @return the number of nodes visited (attributes included)
	 */
	public int run(XTCtransaction t, XTCnode start, int order, int attributes) throws XTCexception {
		// Any order other than PRE_ORDER walks backward, and any nonzero attributes reads
		// attributes.
		return visit(t, start, order == PRE_ORDER, attributes != 0, 0);
	}

	private int visit(XTCtransaction t, XTCnode node, boolean forward, boolean attributes, int count)
			throws XTCexception {
		// A node reached once size nodes are counted is neither counted nor descended into.
		if (size != -1 && count >= size) {
			return count;
		}
		count++;
		// Only elements and documents are descended into; every other node counts once.
		if (node.getType() != XTCnode.NODETYPE_ELEMENT && node.getType() != XTCnode.NODETYPE_DOCUMENT) {
			return count;
		}
		if (attributes && node.getType() == XTCnode.NODETYPE_ELEMENT) {
			// Attributes are counted, not walked, and may push the count past size.
			count += getAttributes(t, node).size();
		}
		XTCnode child = forward ? getFirstChild(t, node) : getLastChild(t, node);
		// Stops at the limit before fetching the next sibling, so no navigation call follows the
		// last counted node.
		while (child != null && (size == -1 || count < size)) {
			count = visit(t, child, forward, attributes, count);
			child = forward ? getNextSibling(t, child) : getPrevSibling(t, child);
		}
		return count;
	}
}
