/*
 * Produces the following axis of a single context node in document order. On the first getNext it
 * pulls the context from the provider, uses findNextFollowing to reach the first node after the
 * context's subtree, and from there reads scan partitions of up to 1000 nodes filtered by the node
 * test, paging onward from the last node of each window. A null contextItem marks the
 * not-yet-started state, so a new context is only fetched after close and open.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalFollowingDocScanOperator extends PalAbstractAxisAccessOperator
		implements PalOperator {
	// store current scan position
	private NavDir nextStep;

	// result nodes
	private ArrayList<XTCnode> result = null;

	// position in the cached part
	private int pos = -1;

	/**
	 * 
	 * @param ctx
	 * @param qgmOp
	 * @throws XTCexception
	 */
	public PalFollowingDocScanOperator(XTCxqueryContext ctx, QgmAccessOp qgmOp)
			throws XTCexception {
		// initialize super class
		super(ctx, qgmOp);
	}

	/**
	 * 
	 * @param ctx
	 * @param nodeTest
	 * @param contextItemProvider
	 */
	public PalFollowingDocScanOperator(XTCxqueryContext ctx, NodeTest nodeTest,
			PalTupleGenerator contextItemProvider) {
		// initialize super class
		super(ctx, nodeTest, contextItemProvider);
	}

	@Override
	public void open() throws XTCexception {
		contextItem = null;
		currentNode = null;
		nextStep = NavDir.FC;
	}

	/**
	 * Walks the tree by the state in nextStep: FC tries the first child, NS the next sibling, PNS
	 * the parent's next sibling, and PPNS climbs one level and retries PNS. For c under b under a,
	 * with no next sibling for c or b, the walk ends at a's next sibling; reaching a node without
	 * parent returns null and clears currentNode.
	 */
	private XTCnode findNextFollowing() throws XTCexception {
		XTCnode next = null;
		while (next == null) {

			if (nextStep == NavDir.FC) {
				next = nodeMgr
						.getFirstChild(transaction, currentNode);
				nextStep = NavDir.NS;
			} else if (nextStep == NavDir.NS) {
				next = nodeMgr.getNextSibling(transaction,
						currentNode);
				nextStep = NavDir.PNS;
			} else if (nextStep == NavDir.PNS) {
				XTCnode parent = nodeMgr.getParentNode(transaction,
						currentNode);
				if (parent == null) {
					currentNode = null;
					return null;
				}
				next = nodeMgr.getNextSibling(transaction, parent);
				nextStep = NavDir.PPNS;
			} else if (nextStep == NavDir.PPNS) {
				currentNode = nodeMgr.getParentNode(transaction,
						currentNode);
				if (currentNode == null) {
					currentNode = null;
					return null;
				} else {
					nextStep = NavDir.PNS;
				}
			}

		}
		// Reset so a later call starts by descending again.
		nextStep = NavDir.FC;
		return next;
	}

	@Override
	public PalTuple getNext() throws XTCexception {
		if (contextItem == null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}
			if (contextItem instanceof PalDbDocumentNode) {
				// a document node has no following
				return null;
			} else if (contextItem instanceof XTCnode) {
				currentNode = (XTCnode) contextItem;
				// Starting at NS skips the context's own children, which are descendants rather
				// than following nodes.
				nextStep = NavDir.NS;
				currentNode = findNextFollowing();
				if (currentNode == null) {
					return null;
				}
				// The first window starts at the found node; it differs from the later calls only
				// in its first boolean flag.
				result = nodeMgr.getScanPartition(transaction, 
								currentNode.getLocator(), 
								null, 
								currentNode.getDeweyID(), 	
								null,
								nodeTest, 
								1000, 
								true, 
								false); 
				if (result == null || result.isEmpty()) {
					return null;
				}
			} else {
				throw new XTCexception("palChildNavigationalOperator [next] "
						+ "cannot navigate on item of type "
						+ contextItem.getClass().getSimpleName());
			}
		}
		// pos runs from -1; with a full window of 1000, positions 0 to 999 are served and the next
		// increment fetches a new window from the last node's Dewey ID.
		pos++;
		if (pos >= result.size()) {
			// TODO define window size
			result = nodeMgr.getScanPartition(
					transaction, 
					currentNode.getLocator(), 
					null, 
					result.get(result.size() - 1).getDeweyID(), 	
					null,
					nodeTest, 1000, false, false); 
			pos = 0;
			if (result == null || result.isEmpty()) {
				return null;
			}
		}
		return result.get(pos);
	}

	@Override
	public void close() {
		// Clears the window and context so the next getNext after open fetches a new context item.
		pos = -1;
		result = null;
		contextItem = null;
		currentNode = null;
		nextStep = null;

		if (debug) {
			printReturnedTuples();
		}
	}

	private enum NavDir {
		FC, NS, PNS, PPNS
	};

}
