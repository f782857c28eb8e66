package xtc.server.nodeSvc;

import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.util.Traverser;
import xtc.server.taSvc.XTCtransaction;

/**
 * Adapts XTCnodeMgr navigation to the Traverser callbacks, so Traverser needs no knowledge of the
 * node manager.
 */
public class NodeMgrTraverser extends Traverser {

	private final XTCnodeMgr nodeMgr;
	
	/**
	 * Size and readHazardously are passed to Traverser unchanged; this class uses neither.
	 */
	public NodeMgrTraverser(final XTCnodeMgr nodeMgr, final int size, final boolean readHazardously) {
		super(size, readHazardously);
		this.nodeMgr = nodeMgr;
	}

	/**
	 * If successful returns the next sibling of the given node.
	 * Intended to be used in the Traverser.
	 * @param t 
	 * @param node of which the next sibling is to be retrieved
	 * @return next sibling of the given node
	 * @throws XTCexception
	 */
	@Override
	protected XTCnode getNextSibling(final XTCtransaction t, final XTCnode node) throws XTCexception {
		// Each override forwards directly, so a missing neighbour or an exception comes from
		// XTCnodeMgr unchanged.
		return nodeMgr.getNextSibling(t, node);
	}

	/**
	 * If successful returns the first child of the given node.
	 * Intended to be used in the Traverser.
	 * @param t 
	 * @param node of which the first child is to be retrieved
	 * @return first child of the given node
	 * @throws XTCexception
	 */
	@Override
	protected XTCnode getFirstChild(final XTCtransaction t, final XTCnode node) throws XTCexception {
		return nodeMgr.getFirstChild(t, node);
	}

	/**
	 * If successful returns the previous sibling of the given node.
	 * Intended to be used in the Traverser.
	 * @param t 
	 * @param node of which the previous sibling is to be retrieved
	 * @return previous sibling of the given node
	 * @throws XTCexception
	 */
	@Override
	protected XTCnode getPrevSibling(final XTCtransaction t, final XTCnode node) throws XTCexception {
		return nodeMgr.getPrevSibling(t, node);
	}

	/**
	 * If successful returns the last child of the given node.
	 * Intended to be used in the Traverser.
	 * @param t 
	 * @param node of which the last child is to be retrieved
	 * @return last child of the given node
	 * @throws XTCexception
	 */
	@Override
	protected XTCnode getLastChild(final XTCtransaction t, final XTCnode node) throws XTCexception {
		return nodeMgr.getLastChild(t, node);
	}

	/**
	 * If successful returns all attributes of the given node.
	 * Intended to be used in the Traverser.
	 * @param t 
	 * @param node of which the attributes are to be retrieved
	 * @return list of attributes of the node
	 * @throws XTCexception
	 */
	@Override
	protected List<XTCnode> getAttributes(final XTCtransaction t, final XTCnode node) throws XTCexception {
		// The list comes straight from XTCnodeMgr, and attributes are fetched separately from
		// child traversal.
		return nodeMgr.getAttributes(t, node);
	}

}
