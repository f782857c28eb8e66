package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;

/**
 * Models a text node.
 */

public class PalConstructedTextNode extends PalAbstractConstructedNode implements PalNode {

	public String value;

	/**
	 * Constructor for text node. Initializes empty children and attributes sequences and sets the text value of this
	 * node to the specified <code>String</code>.
	 * 
	 * @param value
	 *            Text value of this node.
	 */
	public PalConstructedTextNode(String value) {
		// Text nodes have no name.
		super(null);
		this.value = value;
	}

	@Override
	public byte getType() {
		return XTCnode.NODETYPE_TEXT;
	}

	/**
	 * Always true
	 */
	@Override
	public boolean booleanValue() {
		return true;
	}

	/**
	 * Appends the text of another text node to this text node.
	 * 
	 * @param item
	 *            Text node to be appended.
	 * @throws XTCexception
	 */
	public void append(PalConstructedTextNode item) throws XTCexception {
		// Joins directly with no separator, unlike element addChild, which puts a space between
		// the parts.
		value = value + item.toString();
	}

	@Override
	public StringBuilder toString(String indent) {
		// Only the indent goes before the text; no markup is added.
		return new StringBuilder(indent + value);
	}

	/**
	 * Returns the string value of the contained text.
	 */
	@Override
	public String toString() {
		return value;
	}

	@Override
	public String getTextData() throws XTCexception {
		return value;
	}

	@Override
	public void setTextData(String value) throws XTCexception {
		this.value = value;
	}

}
