/*
 * Delivers the child-axis result for one context item. For a document node the only child is its
 * root node, returned once if it passes the node test; for any other node a FilteredSubtreeScanner
 * walks the context's subtree and a PalExtendedNodeTest on the child axis keeps only its direct
 * children. open must run before getNext, and close resets the fields so the operator can be
 * reopened for the next context item.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.FilteredSubtreeScanner;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalChildDocScanOperator extends PalAbstractAxisAccessOperator
		implements PalOperator {
	// flags
	private boolean resultDelivered = false;

	// scanner
	private FilteredSubtreeScanner scanner = null;

	/**
	 * 
	 * @param qCtx
	 * @param qgmOp
	 */
	public PalChildDocScanOperator(XTCxqueryContext qCtx, QgmAccessOp qgmOp)
			throws XTCexception {
		// initialize super class
		super(qCtx, qgmOp);
	}

	/**
	 * 
	 * @param qCtx
	 * @param nt
	 * @param contextItemProvider
	 */
	public PalChildDocScanOperator(XTCxqueryContext qCtx, NodeTest nt,
			PalTupleGenerator contextItemProvider) {
		// initialize super class
		super(qCtx, nt, contextItemProvider);
	}

	/**
	 * Takes the context from the provider when one is set, otherwise keeps a context item assigned
	 * earlier; anything that is neither a document node nor a node is rejected.
	 */
	public void open() throws XTCexception {

		// get the context item
		if (contextItemProvider != null) {
			contextItem = contextItemProvider.getContextTuple();
		}
		if (contextItem != null) {
			if (contextItem instanceof PalDbDocumentNode) {
				// the child of a document node is its root node
				currentNode = nodeMgr.getRootNode(transaction,
						((PalDbDocumentNode) contextItem).getLocator());
			} else if (contextItem instanceof XTCnode) {
				// inspect current node and use it as root for scanning and skip
				// attributes!
				extendedNodeTest = new PalExtendedNodeTest(((XTCnode)contextItem).getDeweyID(), XTCxqueryAxisStep.CHILD_STEP, nodeTest);
				scanner = new FilteredSubtreeScanner(transaction, nodeMgr,
						((XTCnode) contextItem).getLocator(),
						((XTCnode) contextItem).getDeweyID(), extendedNodeTest);
			} else {
				throw new XTCexception(getClass().getName() + " [open] cannot "
						+ "navigate on item of type "
						+ contextItem.getClass().getSimpleName());
			}
		}
	}

	public PalTuple getNext() throws XTCexception {
		// the root node is delivered at most once
		if (resultDelivered) {
			return null;
		}

		// No scanner means the document-node case, whose single candidate is the root node loaded
		// in open.
		if (scanner == null) {
			// Set before the test so a root node that fails still ends the output on the next
			// call.
			resultDelivered = true;
			if (nodeTest.evaluate(currentNode)) {
				return currentNode;
			}
			return null;
		}
		// deliver the elements from the scanner
		if (scanner.hasNext()) {
			return scanner.next();
		} else {
			// Closed as soon as the scan is exhausted, before the null that signals the end.
			scanner.close();
			return null;
		}
	}

	public void close() {
		currentNode = null;
		contextItem = null;
		// A close failure is only printed, so close itself never throws.
		if (scanner != null) {
			try {
				scanner.close();
			} catch (XTCexception e) {
				e.printStackTrace();
			}
			scanner = null;
		}
		resultDelivered = false;
		extendedNodeTest = null;
		if (debug) {
			printReturnedTuples();
		}
	}

}
