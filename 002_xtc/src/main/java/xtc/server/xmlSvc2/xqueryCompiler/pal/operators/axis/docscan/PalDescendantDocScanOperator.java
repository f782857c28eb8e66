package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.FilteredSubtreeScanner;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Descendant or descendant-or-self access through a subtree scan. The scan is rooted at the
 * context node, or at the root node when the context is a document node.
 */
public class PalDescendantDocScanOperator extends PalAbstractAxisAccessOperator
		implements PalOperator {
	// cursor
	private XTCdeweyID next = null;

	// position in the cached part
	private int pos = -1;

	// flag to mark first call
	private boolean firstCall = true;

	// flag to indicate iteration over descendant or self
	private boolean self;

	// scanner
	private FilteredSubtreeScanner scanner = null;

	// flag to deliver the document node itself on a self axis step
	private boolean selfDBnode = false;

	/**
	 * 
	 * @param qCtx
	 * @param qgmOp
	 * @param self
	 */
	public PalDescendantDocScanOperator(XTCxqueryContext qCtx, QgmAccessOp qgmOp, boolean self)
			throws XTCexception {
		// initialize super class
		super(qCtx, qgmOp);
		this.self = self;
	}

	/**
	 * 
	 * @param qCtx
	 * @param nt
	 * @param contextItemProvider
	 * @param self
	 */
	public PalDescendantDocScanOperator(XTCxqueryContext qCtx, NodeTest nt,
			PalTupleGenerator contextItemProvider, boolean self)
			throws XTCexception {
		// initialize super class
		super(qCtx, nt, contextItemProvider);
		this.self = self;
	}

	/**
	 * 
	 * @param ctx
	 * @param nt
	 * @param self
	 * @param contextItem
	 */
	public PalDescendantDocScanOperator(XTCxqueryContext ctx, NodeTest nt,
			boolean self, XTCdbNode contextItem) {
		// This constructor takes a fixed context item instead of a provider, so open keeps that
		// item rather than fetching one.
		super(ctx, nt, null);
		this.self = self;
		this.contextItem = contextItem;
	}

	public void open() throws XTCexception {
		firstCall = true;
		// get the context item
		if (contextItemProvider != null) {
			contextItem = contextItemProvider.getContextTuple();
		}
		if (contextItem != null) {
			if (contextItem instanceof PalDbDocumentNode) {
				// self not possible on a document node set the qualified first
				// child as current item and use it as root for scanning
				currentNode = nodeMgr.getRootNode(transaction,
						((PalDbDocumentNode) contextItem).getLocator());
				
				// On descendant-or-self the document node itself is also delivered, ahead of the
				// scan results.
				selfDBnode = self;

				// set the qualified first child as current item and use it as
				// root for scanning
				scanner = new FilteredSubtreeScanner(transaction, nodeMgr,
						currentNode.getLocator(), currentNode.getDeweyID(),
						nodeTest);
				// The scan starts at the root node, which is already a descendant of the document
				// node. Clearing firstCall keeps the root in the results.
				firstCall = false;
			} else if (contextItem instanceof XTCnode) {
				// inspect current node and use it as root for scanning
				currentNode = (XTCnode) contextItem;
				
				scanner = new FilteredSubtreeScanner(transaction, nodeMgr,
						currentNode.getLocator(), currentNode.getDeweyID(),
						nodeTest);

			} else {
				throw new XTCexception(getClass().getName() + " [open]: "
						+ "cannot navigate on item of type "
						+ contextItem.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Delivery order: the document node (self only), then the scanner results. On the descendant
	 * axis, the first scanned node is dropped if it equals the context node.
	 */
	public PalTuple getNext() throws XTCexception {
		// deliver the document node itself first on a self axis step
		if(selfDBnode) {
			PalDbDocumentNode contextItem = (PalDbDocumentNode) this.contextItem;
			selfDBnode = false;
			// If the document node fails the node test, the same call falls through to the
			// scanner.
			if(nodeTest.evaluate(contextItem)){
				return getStringNode((PalDbDocumentNode) this.contextItem);
			}
		}
		// deliver the elements from the scanner
		if (scanner.hasNext()) {
			// Only the first node returned after open is compared with the context node.
			if (firstCall && !self) {
				// skip the context node itself on the descendant axis
				// use a flag and call method recursively
				firstCall = false;
				XTCnode cur = scanner.next();
				if (cur.deweyID.compareTo(((XTCnode) contextItem).deweyID) == 0) {
					// The recursion is at most one level deep, because firstCall is already false.
					return getNext();
				}
				return cur;
			}
			return scanner.next();
		} else {
			scanner.close();
			return null;
		}
	}

	// returns the value node for nodes of type 2, otherwise the node itself
	public XTCdbNode getStringNode(XTCdbNode contextElem) throws XTCexception {
		// Nodes of type 2 are replaced by the value node that the node manager returns for them.
		if (contextElem != null && contextElem.getType() == XTCnode.NODETYPE_TEXT) {
			return nodeMgr.getValue(transaction, (XTCnode) contextElem);
		}
		return contextElem;
	}

	/**
	 * Exceptions from closing the scanner are printed, not thrown.
	 */
	public void close() {
		firstCall = true;
		pos = -1;
		currentNode = null;
		if (contextItemProvider != null) {
			contextItem = null;
		}
		if (scanner != null) {
			try {
				scanner.close();
			} catch (XTCexception e) {
				e.printStackTrace();
			}
		}
		if (debug) {
			printReturnedTuples();
		}
	}

}
