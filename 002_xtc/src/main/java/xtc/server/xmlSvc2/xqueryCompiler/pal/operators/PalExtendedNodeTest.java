/*
 * Filters nodes by their position relative to a fixed context Dewey ID along one XPath axis,
 * optionally combined with a further node test. evaluate first runs the structural check in
 * matchesStructure and only then delegates to the wrapped test, so the wrapped test never sees a
 * node that failed the structure check. With anti set, the structural result is inverted, turning
 * the test into an exclusion filter. Axis scan operators build one per context node and hand it to
 * subtree scans or scan partitions as their filter.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

public class PalExtendedNodeTest extends XTCxqueryAbstractExpression
		implements NodeTest {
	/**
	 * No setter exists, so callers create a new instance for each context node, as the operators
	 * below do.
	 */
	private XTCdeweyID contextID;

	private int axis;

	private NodeTest nodeTest;

	private boolean anti;

	/**
	 * 
	 * @param contextID
	 *            deweyid of the context item this has to be updated between two
	 *            accesses
	 * @param axis
	 *            axis for the structure check
	 * @param nodeTest
	 *            additional node test, may be null
	 */
	public PalExtendedNodeTest(XTCdeweyID contextID, int axis, NodeTest nodeTest) {
		this.contextID = contextID;
		this.axis = axis;
		this.nodeTest = nodeTest;
		// Plain axis match by default; the four-argument constructor delegates here and then
		// overwrites the flag.
		anti = false;
	}

	public PalExtendedNodeTest(XTCdeweyID contextID, int axis, NodeTest nodeTest,
			boolean anti) {
		this(contextID, axis, nodeTest);
		this.anti = anti;
	}

	public boolean evaluate(XTCdbNode tuple) throws XTCexception {
		return evaluate((XTCnode) tuple);
	}

	public boolean evaluate(XTCnode item) throws XTCexception {
		// evaluate structure
		if (anti && matchesStructure(item) || !anti && !matchesStructure(item)) {
			return false;
		}
		// evaluate node test if present
		if (nodeTest != null) {
			return nodeTest.evaluate(item);
		}
		return true;
	}

	private boolean matchesStructure(XTCnode item) throws XTCexception {
		// check structure
		XTCdeweyID itemID = item.getDeweyID();
		// Returning anti here makes evaluate reject text nodes in either mode: anti true gives a
		// match that is then excluded, anti false gives a failed match.
		if (item.getType() == XTCnode.NODETYPE_TEXT) {
			// nodes of type 2 are not compared structurally
			return anti;
		}
		// Each case tests the candidate's relation to contextID, e.g. PARENT_STEP passes when the
		// candidate is the parent of the context; an axis with no case falls through and counts as
		// a match.
		switch (axis) {
		case XTCxqueryAxisStep.CHILD_STEP:
			if (!itemID.isChildOf(contextID)) {
				return false;
			}
			break;
		case XTCxqueryAxisStep.ATTRIBUTE_STEP:
			if (!itemID.isAttributeOf(contextID)) {
				return false;
			}
			break;
		case XTCxqueryAxisStep.SELF_STEP:
			if (!itemID.equals(contextID)) {
				return false;
			}
			break;
		case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
			
			if(!itemID.isDescendantOrSelfOf(contextID)) return false;
			break;
		case XTCxqueryAxisStep.DESCENDANT_STEP:
			if(!itemID.isDescendantOf(contextID)) return false;
			break;
		case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
			if (!itemID.isFollowingSiblingOf(contextID)) {
				return false;
			}
			break;
		case XTCxqueryAxisStep.FOLLOWING_STEP:
			if(!itemID.isFollowingOf(contextID)) return false;
			break;
		case XTCxqueryAxisStep.PARENT_STEP:
			if (!itemID.isParentOf(contextID)) {
				return false;
			}
			break;
		case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
			if (!itemID.isPrecedingSiblingOf(contextID)) {
				return false;
			}
			break;
		case XTCxqueryAxisStep.PRECEDING_STEP:
			
			if(!itemID.isPrecedingOf(contextID)) return false;
			break;
		case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
			if(!itemID.isAncestorOrSelfOf(contextID)) return false;
			break;
		case XTCxqueryAxisStep.ANCESTOR_STEP:
			if(!itemID.isAncestorOf(contextID)) return false;
			break;
		}
		return true;
	}

	public byte getPrincipalNodeKind() {
		return 0;
	}

	public void setPrincipalNodeKind(byte principalNodeKind) {

	}

	/**
	 * Always false, so no instance is considered equal to or overlapping any other node test.
	 */
	public boolean equals(NodeTest testedObject) {
		return false;
	}

	public StringBuilder getSignature() throws XTCexception {
		return new StringBuilder();
	}

	public boolean overlaps(NodeTest testedObject) {
		return false;
	}

	public String toDotString(String indent, DotTranslationContext ctx) {
		return "";
	}

	public String toString() {
		return "";
	}

	public String toXmlString(String indent) {
		return "";
	}

	public boolean wasTransformed() {
		return false;
	}

}
