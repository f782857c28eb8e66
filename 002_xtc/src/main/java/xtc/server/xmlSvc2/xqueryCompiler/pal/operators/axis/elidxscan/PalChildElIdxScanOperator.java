/*
 * Returns the element children of one context node that match a name or element test, using the
 * element index rather than walking the tree. On the first getNext the context item is fetched and
 * the test's QName is derived. A document context yields at most its root node; any other node
 * gets a chunked index scan of up to 1000 entries under its Dewey ID. Later calls walk the chunk
 * with pos and request the next chunk, starting from the last delivered node's ID. State lives
 * until close, which resets it for the next context item.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan;

import java.util.ArrayList;

import xtc.server.XTCexception;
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

public class PalChildElIdxScanOperator extends PalAbstractAxisAccessOperator
		implements PalOperator {

	private ArrayList<XTCnode> result=null;
	private int pos = -1;
	/**
	 * Set once the document-node case has given its single answer, so every later call ends at
	 * once; it is cleared only in close.
	 */
	private boolean resultDelivered=false;
	/**
	 * Qualified name taken from the node test and passed as the name argument to every index scan.
	 */
	private String name;

	public PalChildElIdxScanOperator(XTCxqueryContext ctx, QgmAccessOp accessOperator)
			throws XTCexception {
		super(ctx, accessOperator);
	}
	
	public PalChildElIdxScanOperator(XTCxqueryContext ctx, NodeTest nodeTest, PalTupleGenerator contextItemProvider) {
		super(ctx, nodeTest, contextItemProvider);
	}

	@Override
	public void open() throws XTCexception {
		// Leaves state as the field initialisers or the last close set it; pos, result and
		// resultDelivered are reset only there.
		;
	}

	@Override
	public PalTuple getNext() throws XTCexception {
		if (resultDelivered) return null;
		
		if (contextItem==null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}

			
			// Only name and element tests are accepted, because the index is queried by QName; any
			// other test throws.
			if (!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryElementTest)) throw new XTCexception("PalChildElIdxScanOperator [next] cannot evaluate this operator for other test than name test; found "+nodeTest.getClass().getSimpleName());
			name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, true);
			
			// the only child of a document node is its root node
			if (contextItem instanceof PalDbDocumentNode) {
				// The root node is fetched directly. resultDelivered is set before the test, so
				// the root is considered only once whether or not it matches.
				currentNode = nodeMgr.getRootNode(transaction, ((PalDbDocumentNode)contextItem).getLocator());
				resultDelivered = true;
				if (nodeTest.evaluate(currentNode)) {
					return currentNode;
				} else return null;
			}
			if (!(contextItem instanceof XTCnode)) throw new XTCexception("palChildNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName() + "\nitem:"+contextItem.toString(""));
			
			// get chunk 
			extendedNodeTest = new PalExtendedNodeTest(((XTCnode)contextItem).getDeweyID(), XTCxqueryAxisStep.CHILD_STEP, null);
			result = idxMgr.getElIdxScanPartition(transaction, ((XTCnode)contextItem).getDeweyID(), null, null, name, extendedNodeTest, 1000, false, ((XTCnode)contextItem).getLocator());
			if (result == null || result.size() == 0) return null;
			//start from the beginning
		}
		// pos starts at -1, so the first call reads index 0. When pos reaches the chunk size, the
		// next scan passes the last node's ID as its start so the listing continues from there.
		pos++;
		if (pos >= result.size()) {
			if (result.size() == 0) return null;
			result = idxMgr.getElIdxScanPartition(transaction, ((XTCnode)contextItem).getDeweyID(), result.get(result.size()-1).getDeweyID(), null, name, extendedNodeTest, 1000, false, ((XTCnode)contextItem).getLocator());
			pos = 0;
			if (result == null || result.isEmpty()) return null;
		}
		return result.get(pos);
	}

	@Override
	public void close() {
		pos=-1;
		currentNode = null;
		contextItem = null;
		result=null;
		resultDelivered=false;
		extendedNodeTest = null;
		if (debug) this.printReturnedTuples();
	}
}
