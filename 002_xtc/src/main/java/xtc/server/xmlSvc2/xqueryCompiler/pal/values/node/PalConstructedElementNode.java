package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

/**
 * Represents an element node in an XQuery Node.
 */

public class PalConstructedElementNode extends PalAbstractConstructedNode implements PalNode {

	/**
	 * Constructor for a element node in the query node structure.
	 * 
	 * @param name
	 *            The name of the element
	 */
	public PalConstructedElementNode(String name) {
		super(name);
	}

	/**
	 * The name of the element.
	 * 
	 * @return <code>String</code> representing the name.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return always true.
	 */
	@Override
	public boolean booleanValue() {
		return true;
	}

	/**
	 * 
	 * @see PalAbstractConstructedNode#getType()
	 */
	@Override
	public byte getType() {
		return XTCnode.NODETYPE_ELEMENT;
	}

	/**
	 * Adjacent text children are merged into one text node.
	 * 
	 * @see PalAbstractConstructedNode#addChild(PalItem)
	 */
	@Override
	public void addChild(PalItem item) throws XTCexception {
		// The cast throws ClassCastException if the item is not a PalNode.
		PalNode child = (PalNode) item;
		// Example: adding text "b" after a text child "a" makes that child "ab", so there are
		// never two text nodes side by side.
		if (!children.isEmptySequence() && child.getType() == XTCnode.NODETYPE_TEXT) {
			// get last item from sequence
			PalNode lastNode = (PalNode) children.getFromSequence(children.sequenceSize() - 1);
			if (lastNode.getType() == XTCnode.NODETYPE_TEXT) {
				// The joined text has no separator between the parts, and the earlier node is changed
				// in place.
				lastNode.setTextData(lastNode.getTextData() + child.getTextData());
			} else {
				children.appendToSequence(item);
			}
		} else {
			children.appendToSequence(item);
		}
	}

	/**
	 * @see PalAbstractConstructedNode#addAttribute(PalItem)
	 */
	@Override
	public void addAttribute(PalItem item) throws XTCexception {
		// Attributes are appended as they come, with no check for duplicate names.
		attributes.appendToSequence(item);
	}

	/**
	 * Returns the entire sequence in the node in form of a string.
	 */
	@Override
	public StringBuilder toString(String indent) {
		StringBuilder builder = new StringBuilder();
		builder.append(indent + "<" + name);
		// print all atributes
		PalTuple tuple = null;
		if (attributes != null) {
			for (Iterator<PalTuple> i = attributes.iterator(); i.hasNext();) {
				PalTuple palTuple = i.next();
				builder.append(" " + palTuple.toString(indent));
			}
		}
		// A childless element prints as self-closing, even if it has attributes.
		if (children.isEmptySequence()) {
			builder.append(" />\n");
		} else {
			builder.append(" >\n");
			// print text or element type
			for (Iterator<PalTuple> i = children.iterator(); i.hasNext();) {
				tuple = i.next();
				builder.append(tuple.toString(indent + "  ") + "\n");
			}
			// The closing tag has no newline, since the parent adds one after each child.
			builder.append(indent + "</" + name + " >");
		}
		return builder;
	}
}
