/*
 * Produces the following siblings of one context node. It takes the context's parent Dewey ID,
 * then reads scan partitions of up to 1000 nodes bounded by that parent and starting at the
 * context node, filtered by a PalExtendedNodeTest that keeps only direct children of the parent
 * that also pass the node test. Each later window starts from the last node of the previous one; a
 * null contextItem marks the not-yet-started state.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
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

public class PalFollowingSiblingDocScanOperator extends
		PalAbstractAxisAccessOperator implements PalOperator {
	// the dewey ID of the context nodes parent
	private XTCdeweyID parentID;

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
	public PalFollowingSiblingDocScanOperator(XTCxqueryContext ctx,
			QgmAccessOp qgmOp) throws XTCexception {
		// initialize super class
		super(ctx, qgmOp);
	}

	/**
	 * 
	 * @param ctx
	 * @param nodeTest
	 * @param contextItemProvider
	 */
	public PalFollowingSiblingDocScanOperator(XTCxqueryContext ctx,
			NodeTest nodeTest, PalTupleGenerator contextItemProvider) {
		// initialize super class
		super(ctx, nodeTest, contextItemProvider);
	}

	public void open() throws XTCexception {
		contextItem = null;
		currentNode = null;
	}

	public PalTuple getNext() throws XTCexception {
		if (contextItem == null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}
			if (contextItem instanceof PalDbDocumentNode) {
				// no following sibling for document node
				return null;
			} else if (contextItem instanceof XTCnode) {
				currentNode = (XTCnode) contextItem;
				parentID = currentNode.getDeweyID().getParentDeweyID();
				// A node without parent, such as a root node, has no siblings, so the result is
				// empty.
				if (parentID == null) {
					return null;
				}
				// Tested against the parent rather than the context, because siblings are the
				// parent's children; deeper nodes inside a sibling's subtree fail this check.
				extendedNodeTest = new PalExtendedNodeTest(parentID, XTCxqueryAxisStep.CHILD_STEP, nodeTest);
				// prefetch element in window
				// fill result with all nodes that match the scan condition
				result = nodeMgr.getScanPartition(transaction, 
						currentNode.getLocator(), 
						parentID, 
						currentNode.getDeweyID(), 	
						null,
						extendedNodeTest, 
						1000, 
						false, 
						false);
				if (result == null || result.isEmpty()) {
					return null;
				}
			} else {
				throw new XTCexception("palFollowingSiblingNavigationalOperator"
						+ " [next] cannot navigate on item of type "
						+ contextItem.getClass().getSimpleName());
			}
		}

		// pos starts at -1, so the first call reads index 0; once it passes the window end, a new
		// window is fetched from the last node and pos restarts at 0.
		pos++;
		if (pos >= result.size()) {
			// TODO define window size
			result = nodeMgr.getScanPartition(transaction, 
						currentNode.getLocator(), 
						parentID, 
						result.get(result.size() - 1).getDeweyID(), 	
						null,
						extendedNodeTest, 
						1000, 
						false, 
						false);
			
			pos = 0;
			// An empty follow-up window ends the output.
			if (result == null || result.isEmpty()) {
				return null;
			}
		}
		return result.get(pos);
	}

	/**
	 * Resets everything getNext relies on, so after open the next call fetches a new context item.
	 */
	public void close() {
		parentID = null;
		contextItem = null;
		currentNode = null;
		result = null;
		pos = -1;
		if (debug) {
			printReturnedTuples();
		}
	}
}
