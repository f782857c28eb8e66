package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalAbstractItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;

/**
 * This class represents an abstract constructed node.
 */

public abstract class PalAbstractConstructedNode extends PalAbstractItem implements PalNode {

	/**
	 * A null name marks a node without a name; nodeName then yields an empty sequence instead of a
	 * PalString.
	 */
	protected String name;
	protected PalTupleSequence children;
	protected PalTupleSequence attributes;

	/**
	 * Default constructor
	 * 
	 * @param name
	 *            Name of the node
	 */
	public PalAbstractConstructedNode(String name) {
		this.name = name;
		// Both sequences start empty, so subclasses can append without a null check.
		this.children = new PalTupleSequence();
		this.attributes = new PalTupleSequence();
	}

	/**
	 * @see PalNode#isConstructedNode()
	 */
	@Override
	public boolean isConstructedNode() {
		return true;
	}

	/**
	 * @return Boolean describing whether this node has any attributes.
	 */
	public boolean hasAttributes() {
		// The null check covers a subclass that clears the field; the constructor never leaves it
		// null.
		return attributes != null && attributes.getSize() > 0;
	}

	/**
	 * @return The node's attributes.
	 */
	public PalTupleSequence getAttributes() {
		// With a null field a new empty sequence is returned, so writes to it are not kept by the
		// node.
		return attributes != null ? attributes : new PalTupleSequence();
	}

	/**
	 * @return Boolean describing whether this node has any children.
	 */
	public boolean hasChildren() {
		return children != null && children.getSize() > 0;
	}

	/**
	 * @return The node's children.
	 */
	public PalTupleSequence getChildren() {
		return children != null ? children : new PalTupleSequence();
	}

	/**
	 * This method is not implemented for constructed nodes.
	 * 
	 * @throws XTCexception
	 */
	@Override
	public int compareTo(PalItem item) throws XTCexception {
		// Constructed nodes have no order, so any comparison throws.
		throw new XTCexception(getClass().getSimpleName() + " [compareTo] not implemented for constructed nodes");
	}

	/**
	 * The equals(tuple) method is not implemented for constructed nodes either.
	 * 
	 * @throws XTCexception
	 */
	@Override
	public boolean equals(PalTuple tuple) throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + " [equals] not implemented for constructed nodes");
	}

	/**
	 * @return this node's name wrapped inside a PalString, or an empty sequence if it has no name.
	 */
	@Override
	public PalItem nodeName() {
		if (name != null) {
			return new PalString(name);
		} else
			return new PalTupleSequence();
	}

	/**
	 * The generic PalNode does not allow addChild.
	 */
	@Override
	public void addChild(PalItem item) throws XTCexception {
		// Reports through XTCdiagMgr under codes 25 and 28 instead of throwing; only subclasses
		// that override this accept children.
		XTCdiagMgr.addException(25, 28, "Cannot add child to node of type " + getClass().getSimpleName());
	}

	/**
	 * @see PalNode#addAttribute(PalItem)
	 */
	@Override
	public void addAttribute(PalItem item) throws XTCexception {
		XTCdiagMgr.addException(25, 28, "Cannot add attribute to node of type " + getClass().getSimpleName());
	}

	/**
	 * Get text data
	 * 
	 * @return Node's text data as <code>String</code>.
	 */
	@Override
	public String getTextData() throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + "[getTextData] not allowed.");
	}

	/**
	 * Set text data
	 * 
	 * @param text
	 *            Node's new text data as String.
	 */
	@Override
	public void setTextData(String text) throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + "[setTextData] not allowed.");
	}

	/**
	 * Node kind codes used here: 0 element, 1 attribute, 2 text, 3 document.
	 */
	@Override
	public abstract byte getType();

	@Override
	public abstract StringBuilder toString(String indent);

	public String getName() {
		return name;
	}
}
