/*
 * Produces the preceding axis of one context node. Scan partitions of up to 1000 nodes are read
 * with the context's Dewey ID passed as the end bound, and an anti PalExtendedNodeTest drops the
 * context node and its ancestors, which come before it in document order but are not preceding
 * nodes. The first window has no start bound; each later one starts at the last node of the
 * previous window with the same end bound.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalPrecedingDocScanOperator extends PalAbstractAxisAccessOperator
		implements PalOperator {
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
	public PalPrecedingDocScanOperator(XTCxqueryContext ctx, QgmAccessOp qgmOp)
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
	public PalPrecedingDocScanOperator(XTCxqueryContext ctx, NodeTest nodeTest,
			PalTupleGenerator contextItemProvider) {
		// initialize super class
		super(ctx, nodeTest, contextItemProvider);
	}

	@Override
	public void open() throws XTCexception {
		// Only clears the context; the result window and pos are reset by close.
		contextItem = null;
		currentNode = null;
	}

	@Override
	public PalTuple getNext() throws XTCexception {
		if (contextItem == null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}
			if (contextItem instanceof PalDbDocumentNode) {
				// no preceding for document node
				return null;
			} else if (contextItem instanceof XTCnode) {
				currentNode = (XTCnode) contextItem;
				// exclude the ancestors of the context node
				extendedNodeTest = new PalExtendedNodeTest((currentNode).getDeweyID(), XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP, nodeTest, true);
				// prefetch element in window
				// fill result with all nodes that match the scan condition
				result = nodeMgr.getScanPartition(transaction, 
						currentNode.getLocator(), 
						null, 
						null, 	
						(currentNode).getDeweyID(),
						extendedNodeTest, 
						1000, 
						false, 
						false);
				// An empty first window means no node passes the filter before the context.
				if (result == null || result.size() == 0) {
					return null;
				}
			} else {
				throw new XTCexception("PalPrecedingNavigationalOperator "
						+ "[next] cannot navigate on item of type "
						+ contextItem.getClass().getSimpleName());
			}
		}

		// Advances within the cached window; for example, after 1000 nodes the index passes the
		// end and the next window is fetched.
		pos++;
		if (pos >= result.size()) {
			result = nodeMgr.getScanPartition(transaction, 
					currentNode.getLocator(), 
					null, 
					result.get(result.size() - 1).getDeweyID(), 	
					(currentNode).getDeweyID(),
					extendedNodeTest, 
					1000, 
					false, 
					false);
			// Reset after the refill so the new window is read from its first entry.
			pos = 0;
			if (result == null || result.isEmpty()) {
				return null;
			}
		}
		return result.get(pos);
	}

	/**
	 * Clears window, cursor and context so the operator can be reopened for another context item.
	 */
	@Override
	public void close() {
		contextItem = null;
		currentNode = null;
		result = null;
		pos = -1;

		if (debug) {
			printReturnedTuples();
		}
	}

}
