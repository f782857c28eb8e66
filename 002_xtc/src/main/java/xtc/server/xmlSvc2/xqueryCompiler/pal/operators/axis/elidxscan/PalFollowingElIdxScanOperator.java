/*
 * Produces the elements on the following axis of one context node that match a name or element
 * test. It first locates the nearest node after the context node that is not one of its
 * descendants, by trying next siblings and then the next siblings of ancestors. It then asks the
 * element index for matching entries from that node onward, up to 1000 at a time. nextStep drives
 * findNextFollowing as a small state machine, and currentNode is moved up the tree during that
 * search. A document context has no following nodes and yields nothing.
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

public class PalFollowingElIdxScanOperator extends PalAbstractAxisAccessOperator
		implements PalOperator {

	/**
	 * The next move findNextFollowing will try; see NavDir.
	 */
	private NavDir nextStep;
	private String name;
	private ArrayList<XTCnode> result=null;
	private int pos = -1;

	public PalFollowingElIdxScanOperator(XTCxqueryContext ctx, QgmAccessOp accessOperator)
			throws XTCexception {
		super(ctx, accessOperator);
	}
	
	public PalFollowingElIdxScanOperator(XTCxqueryContext ctx, NodeTest nodeTest, PalTupleGenerator contextItemProvider) {
		super(ctx, nodeTest, contextItemProvider);
	}


	@Override
	public void open() throws XTCexception {
		contextItem = null;
		currentNode = null;
		// open sets the first-child step, but getNext replaces it with the next-sibling step
		// before searching.
		this.nextStep = NavDir.FC;
	}
	
	// walks first child, next sibling, then the next siblings of the ancestors until a node is found
	private XTCnode findNextFollowing() throws XTCexception {
		// Each pass tries one move and loops while no node has been found. NS tries currentNode's
		// next sibling, PNS its parent's next sibling, and PPNS moves currentNode up one level and
		// returns to PNS. For example, if neither the context node nor its parent has a next
		// sibling, the grandparent's next sibling is returned and currentNode is left at the
		// parent.
		XTCnode cnode = null;
		while (cnode == null) {
			if (nextStep == NavDir.FC) {
				cnode = nodeMgr.getFirstChild(transaction, currentNode);
				nextStep = NavDir.NS;
				continue;
			} 
			if (nextStep == NavDir.NS) {
				cnode = nodeMgr.getNextSibling(transaction, currentNode);
				nextStep = NavDir.PNS;
				continue;
			}
			if (nextStep == NavDir.PNS) {
				XTCnode parentNode = nodeMgr.getParentNode(transaction, currentNode);
				// Reaching a node without a parent means nothing follows, so currentNode is
				// cleared and getNext stops.
				if (parentNode == null) {
					currentNode = null;
					return null;
				}
				cnode = nodeMgr.getNextSibling(transaction, parentNode);
				nextStep = NavDir.PPNS;
				continue;
			}
			if (nextStep == NavDir.PPNS) {
				currentNode = nodeMgr.getParentNode(transaction, currentNode);
				if (currentNode== null) {
					currentNode = null;
					return null;
				}
				nextStep = NavDir.PNS;
			}
		}
		nextStep = NavDir.FC;
		return cnode;
	}

	@Override
	public PalTuple getNext() throws XTCexception {
		if (contextItem==null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}

			
			if (!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryElementTest)) throw new XTCexception("PalFollowingElIdxScanOperator [next] cannot evaluate this operator for other test than name test; found "+nodeTest.getClass().getSimpleName());
			name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, true);

			// A document node has no following nodes.
			if (contextItem instanceof PalDbDocumentNode) return null;
			else if (contextItem instanceof XTCnode) {
				currentNode = (XTCnode) contextItem;
			} else {
				throw new XTCexception("palChildNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName());
			}
			// Starting at the next-sibling step skips the context node's own children, which are
			// descendants and not on the following axis.
			nextStep = NavDir.NS;
			currentNode = findNextFollowing();
			if (currentNode==null) return null;
			// prepare chunk
			result = idxMgr.getElIdxScanPartition(transaction, null, currentNode.getDeweyID(), null, name, null, 1000, true, currentNode.getLocator());
			//start from the beginning
		}
		// The first scan gets the found node's ID as its start and true, so that node itself is
		// included; refills start at the last delivered node with false. Unlike the child and
		// sibling scans, the first argument is null, so no parent bound is given.
		if (result==null || result.size() == 0) return null;
		pos++;
		if (pos >= result.size()) {
			result = idxMgr.getElIdxScanPartition(transaction, null,result.get(result.size()-1).getDeweyID(), null, name, null, 1000, false, currentNode.getLocator());
			pos = 0;
			if (result == null || result.isEmpty()) return null;
		}
		return result.get(pos);
	}

	@Override
	public void close() {
		contextItem = null;
		currentNode = null;
		result=null;
		name=null;
		pos=-1;
		if (debug) this.printReturnedTuples();
	}

	/**
	 * Accessors for the navigation state and the QName; getNext overwrites the QName on its first
	 * call after close.
	 */
	public NavDir getNextStep() {
		return nextStep;
	}
	
	public String getName() {
		return name;
	}

	public void setNextStep(NavDir nextStep) {
		this.nextStep = nextStep;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * FC is the first child of currentNode, NS its next sibling and PNS its parent's next sibling;
	 * PPNS moves currentNode to its parent and goes back to PNS.
	 */
	private enum NavDir {
		FC,
		NS,
		PNS,
		PPNS
	}
}
