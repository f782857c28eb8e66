package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

/**
 * Models an attribute node.
 */

public class PalConstructedAttributeNode extends PalAbstractConstructedNode implements PalNode {

	/**
	 * Public and mutable, so the value can change after construction, and toString shows the new
	 * value.
	 */
	public String value;

	/**
	 * Constructor for an attribute node.
	 * 
	 * @param name
	 *            name of the attribute.
	 * @param value
	 *            value of the attribute.
	 */
	public PalConstructedAttributeNode(String name, String value) {
		super(name);
		this.value = value;
	}

	/**
	 * @see PalItem#booleanValue()
	 */
	@Override
	public boolean booleanValue() {
		// A node counts as true however empty its value is.
		return true;
	}

	/**
	 * @see PalNode#getType()
	 */
	@Override
	public byte getType() {
		return XTCnode.NODETYPE_ATTRIBUTE;
	}

	/**
	 * @see PalAbstractConstructedNode#addChild(PalItem)
	 */
	@Override
	public void addChild(PalItem item) throws XTCexception {
		XTCdiagMgr.addException(25, 28, "Cannot add child to attribute node.");
	}

	/**
	 * @see PalAbstractConstructedNode#addAttribute(PalItem)
	 */
	@Override
	public void addAttribute(PalItem item) throws XTCexception {
		XTCdiagMgr.addException(25, 28, "Cannot add attribute to attribute node.");
	}

	/**
	 * Writes the attribute node to a string! In the form of Name ="Value"
	 */
	@Override
	public String toString() {
		// The value is written as it is, so a quote inside it is not escaped.
		return name + "=\"" + value + "\"";
	}

	@Override
	public StringBuilder toString(String indent) {
		StringBuilder builder = new StringBuilder();
		builder.append(name);
		builder.append("=\"");
		builder.append(value);
		builder.append("\"");
		return builder;
	}

	/**
	 * @return the value of the attribute.
	 */
	public String getValue() {
		return value;
	}
}
