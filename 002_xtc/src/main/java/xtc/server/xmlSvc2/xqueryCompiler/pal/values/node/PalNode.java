package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

/**
 * This class is an interface to help classify nodes.
 */

public interface PalNode extends PalItem {
	/**
	 * @return The node's name as PalItem.
	 */
	public PalItem nodeName();

	/**
	 * Adds a child to sequence of children.
	 * 
	 * @param child
	 *            Child to be appended.
	 * @throws XTCexception
	 */
	public void addChild(PalItem child) throws XTCexception;

	/**
	 * Adds the specified item to this nodes attribute list.
	 * 
	 * @param attribute
	 *            Item to be appended.
	 * @throws XTCexception
	 */
	public void addAttribute(PalItem attribute) throws XTCexception;

	/**
	 * Gives a String representation of this node.
	 */
	@Override
	public StringBuilder toString(String delimiter);

	/**
	 * Easily type checks for a constructed node.
	 * 
	 * @return true , if this is a constructed node.
	 */
	public boolean isConstructedNode();

	/**
	 * Returns the type of this node as one of the node constants.
	 * 
	 * @return Value describing node type.
	 */
	public byte getType();

	/**
	 * If it is allowed for this node get the text data.
	 * 
	 * @return Node's text data as <code>String</code>.
	 */
	public String getTextData() throws XTCexception;

	/**
	 * If it is allowed for this node set the text data.
	 * 
	 * @param text
	 *            Node's new text data as String.
	 */
	public void setTextData(String text) throws XTCexception;

}
