/*
 * Streams the descendant elements of one context item, or descendant-or-self when self is set,
 * that match a name or element test. It scans the element index under the item's Dewey ID in
 * chunks of up to 1000. The first getNext, marked by firstCall, fetches the context item, derives
 * the QName and issues the first scan; each later call advances pos and refills from the last
 * delivered node once the chunk is used up. For a document context the scan is rooted at the
 * document's root node, and the document node itself can come first. close restores firstCall and
 * the cursor so the operator can run again.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalDescendantElIdxScanOperator extends PalAbstractAxisAccessOperator
		implements PalOperator {

	private boolean firstCall = true;
	private ArrayList<XTCnode> result=null;
	private int pos = -1;
	/**
	 * When true the context node is included; the flag is passed only to the first scan, and
	 * refills always pass false.
	 */
	private boolean self;
	private String name;

	public PalDescendantElIdxScanOperator(XTCxqueryContext ctx, QgmAccessOp accessOperator, boolean self)
			throws XTCexception {
		super(ctx, accessOperator);
		this.self = self;
	}
	
	public PalDescendantElIdxScanOperator(XTCxqueryContext ctx, NodeTest nodeTest, PalTupleGenerator contextItemProvider, boolean self) {
		super(ctx, nodeTest, contextItemProvider);
		this.self = self;
	}

	@Override
	public void open() throws XTCexception {
		firstCall=true;
	}

	@Override
	public PalTuple getNext() throws XTCexception {
		if (firstCall) {
			firstCall = false;
			boolean self = this.self;
			// With no provider set, whatever contextItem already holds is used as the start.
			if (contextItemProvider!=null) contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}


			
			if (!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryElementTest)) throw new XTCexception("PalChildElIdxScanOperator [next] cannot evaluate this operator for other test than name test; found "+nodeTest.getClass().getSimpleName());
			name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, true);
			if (contextItem instanceof PalDbDocumentNode) {
				currentNode = nodeMgr.getRootNode(transaction, ((PalDbDocumentNode)contextItem).getLocator());
				PalDbDocumentNode contextItem = (PalDbDocumentNode) this.contextItem;
				// get chunk, including the root node itself
				result = idxMgr.getElIdxScanPartition(transaction, currentNode.getDeweyID(), null, null, name, null, 1000, true, currentNode.getLocator());
				// For descendant-or-self the document node itself is returned before any index
				// hit. pos is still -1, so the next call starts the chunk at index 0.
				if (self && nodeTest.evaluate(contextItem)) {
					return this.contextItem;
				}
			} else {
				if (!(contextItem instanceof XTCnode)) throw new XTCexception("palChildNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName());
				currentNode = (XTCnode) contextItem;
				// get chunk 
				result = idxMgr.getElIdxScanPartition(transaction, currentNode.getDeweyID(), null, null, name, null, 1000, self, currentNode.getLocator());
			}
			//start from the beginning
		}
		
		// Checked on every call, so an empty or missing first chunk ends the stream.
		if (result == null || result.size() == 0) return null;
		
		pos++;
		if (pos >= result.size()) {
			// Refills pass the last delivered node's ID as the start and false for inclusion, so
			// the scan continues from that node.
			result = idxMgr.getElIdxScanPartition(transaction, currentNode.getDeweyID(), result.get(result.size()-1).getDeweyID(), null, name, null, 1000, false, currentNode.getLocator());
			pos = 0;
			if (result == null || result.isEmpty()) return null;
		}
		return result.get(pos);
	}

	@Override
	public void close() {
		firstCall = true;
		pos=-1;
		currentNode = null;
		contextItem = null;
		result=null;
		if (debug) this.printReturnedTuples();
	}
}
