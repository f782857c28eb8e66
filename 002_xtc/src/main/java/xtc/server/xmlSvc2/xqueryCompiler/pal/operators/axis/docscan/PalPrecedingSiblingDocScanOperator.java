/*
 * Streams the preceding siblings of one context node that pass the node test, reading them in
 * chunks of up to 1000 nodes from the node manager's scan. The first getNext pulls one context
 * item from the provider, derives the parent's Dewey ID and fetches the first chunk. Later calls
 * step pos through the chunk and fetch the next chunk when it runs out. The context item stays set
 * until close, so each open/close cycle handles one context node, and close clears the cursor
 * state.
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

public class PalPrecedingSiblingDocScanOperator extends
		PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * Dewey ID of the context node's parent, kept so that every refill scan is bounded to the same
	 * parent.
	 */
	private XTCdeweyID parentID;
	private ArrayList<XTCnode> result=null;
	/**
	 * Index of the last node returned from result; it starts at -1 so the first increment lands on
	 * 0.
	 */
	private int pos = -1;

	public PalPrecedingSiblingDocScanOperator(XTCxqueryContext ctx, QgmAccessOp accessOperator)
			throws XTCexception {
		super(ctx, accessOperator);
	}
	
	public PalPrecedingSiblingDocScanOperator(XTCxqueryContext ctx, NodeTest nodeTest, PalTupleGenerator contextItemProvider) {
		super(ctx, nodeTest, contextItemProvider);
	}


	@Override
	public void open() throws XTCexception {
		contextItem = null;
		currentNode = null;
	}

	@Override
	public PalTuple getNext() throws XTCexception {
		if (contextItem==null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}

			// get parent node for further supplying
			if (contextItem instanceof PalDbDocumentNode) return null;
			else {
				if (contextItem instanceof XTCnode) {
					currentNode = (XTCnode) contextItem;
				} else {
					throw new XTCexception("palFollowingSiblingNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName());
				}
			}
			// A node whose Dewey ID has no parent (the root) has no siblings, so the operator
			// yields nothing.
			parentID = currentNode.getDeweyID().getParentDeweyID();
			if (parentID == null) return null;
			// prepare chunk
			extendedNodeTest = new PalExtendedNodeTest(parentID, XTCxqueryAxisStep.CHILD_STEP, nodeTest);
			// The parent ID fills both of the next two bounds and the context node's ID the one
			// after. The extended test pairs the parent ID with a child step and the node test.
			result = nodeMgr.getScanPartition(transaction, currentNode.getLocator(), parentID, parentID, currentNode.getDeweyID(), extendedNodeTest, 1000, false, false);
			if (result == null || result.isEmpty()) return null;
			//start from the beginning
		}
		pos++;
		// When the chunk is used up (for example pos reaches 1000 after a full chunk), the last
		// node's ID replaces the second parent bound. The next scan then starts from that node
		// rather than from the parent, and pos restarts at 0.
		if (pos >= result.size()) {
			result = nodeMgr.getScanPartition(transaction, currentNode.getLocator(), parentID, result.get(result.size()-1).getDeweyID(), currentNode.getDeweyID(), extendedNodeTest, 1000, false, false);
			pos = 0;
			if (result == null || result.isEmpty()) return null;
		}
		
		return result.get(pos);
	}

	@Override
	public void close() {
		parentID = null;
		contextItem = null;
		currentNode = null;
		result=null;
		pos=-1;
		if (debug) this.printReturnedTuples();
	}

}
