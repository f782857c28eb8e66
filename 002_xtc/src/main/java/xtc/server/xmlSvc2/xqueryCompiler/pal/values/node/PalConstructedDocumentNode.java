package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;

/**
 * Models a constructed document node.
 */

public class PalConstructedDocumentNode extends PalAbstractConstructedNode implements PalNode {

	/**
	 * Constructor
	 */
	public PalConstructedDocumentNode() {
		// A document node never has a name.
		super(null);
	}

	@Override
	public byte getType() {
		return XTCnode.NODETYPE_DOCUMENT;
	}

	/**
	 * Always true.
	 */
	@Override
	public boolean booleanValue() {
		return true;
	}

	/**
	 * @return Empty <code>PalTupleSequence</code>, since a document node has no name.
	 */
	@Override
	public PalItem nodeName() {
		return new PalTupleSequence();
	}

	/**
	 * This overload takes a PalNode and so does not override addChild(PalItem); a call with a
	 * PalItem static type still reaches the inherited method, which reports an error.
	 */
	public void addChild(PalNode item) throws XTCexception {
		PalConstructedElementNode elementNode = null;
		// check whether the passed PalNode is in fact an element node
		try {
			elementNode = (PalConstructedElementNode) item;
		} catch (ClassCastException cce) {
			// Only element nodes may sit directly under a document node.
			throw new XTCexception("PalDocumentNode [addChild] Dynamic Error: Cannot append non-element to a document node");
		}
		// All Good! append the node.
		children.appendToSequence(elementNode);
	}

	@Override
	public void addAttribute(PalItem item) throws XTCexception {
		// The error code differs from the other nodes: 31, not 28.
		XTCdiagMgr.addException(25, 31, "Cannot add attribute to document node.");
	}

	@Override
	public StringBuilder toString(String indent) {
		StringBuilder builder = new StringBuilder();
		builder.append(indent);
		builder.append("<?xml version=\"1.0\"?>\n");
		// Each child is indented two spaces more than the XML declaration.
		for (PalTuple attribute : children) {
			builder.append(attribute.toString(indent + "  "));
		}
		return builder;
	}

}
