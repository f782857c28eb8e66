/*
 * Returns the following siblings of one context node whose element name matches a name or element
 * test, using the element index bounded by the context node's parent. The first getNext fetches
 * the context item, rejects document nodes, and derives the parent Dewey ID and the QName. It then
 * requests a first chunk of up to 1000 entries starting from the context node. Later calls walk
 * that chunk with pos and ask for the next chunk from the last delivered node. The context item
 * stays set until close, so one context node is handled per open/close cycle.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalFollowingSiblingElIdxScanOperator extends
		PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * Parent Dewey ID of the context node, used as the fixed first bound for every scan call.
	 */
	private XTCdeweyID parentID;
	private String name;
	private ArrayList<XTCnode> result=null;
	private int pos = -1;

	public PalFollowingSiblingElIdxScanOperator(XTCxqueryContext ctx, QgmAccessOp accessOperator)
			throws XTCexception {
		super(ctx, accessOperator);
	}
	
	public PalFollowingSiblingElIdxScanOperator(XTCxqueryContext ctx, NodeTest nodeTest, PalTupleGenerator contextItemProvider) {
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

			// A document node has no siblings.
			if (contextItem instanceof PalDbDocumentNode) return null;
			else {
				if (contextItem instanceof XTCnode) {
					currentNode = (XTCnode) contextItem;
				} else {
					throw new XTCexception("palFollowingSiblingNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName());
				}
			}
			// The node test is checked only after the context item's type, so a document node ends
			// the stream even when the test is unsupported.
			if (!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryElementTest)) throw new XTCexception("PalChildElIdxScanOperator [next] cannot evaluate this operator for other test than name test; found "+nodeTest.getClass().getSimpleName());
			name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, true);
			// get parent node for further supplying
			parentID = currentNode.getDeweyID().getParentDeweyID();
			// The extended test pairs the parent ID with a child step and no node test; the name
			// goes to the scan as a separate argument.
			extendedNodeTest = new PalExtendedNodeTest(parentID, XTCxqueryAxisStep.CHILD_STEP, null);
			// The context node's ID is the start bound, so the scan begins at the context node
			// rather than at the parent's first child.
			result = idxMgr.getElIdxScanPartition(transaction, parentID, currentNode.getDeweyID(), null, name, extendedNodeTest, 1000, false, currentNode.getLocator());
			//start from the beginning
			if (result == null || result.isEmpty()) return null;
		}
		// pos starts at -1. Once it equals the chunk size, for example 1000 after a full chunk,
		// the last delivered node becomes the new start and pos resets to 0.
		pos++;
		if (pos >= result.size()) {
			result = idxMgr.getElIdxScanPartition(transaction, parentID, result.get(result.size()-1).getDeweyID(), null, name, extendedNodeTest, 1000, false, currentNode.getLocator());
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
