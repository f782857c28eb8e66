/*
 * Stands for a whole stored document, identified only by its document name and its Locator. It has
 * no Dewey ID, no bytes, empty data and no node name. compareTo tests identity rather than order,
 * and equals on a tuple builds on it. The string form is an XML declaration followed by a comment
 * holding the name and locator ID.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;

/**
 * Document node of an XML document stored in the database.
 */
public class PalDbDocumentNode extends PalAbstractDbNode implements XTCdbNode {

	private PalString documentName;
	private Locator locator;

	/**
	 * Constructor
	 * 
	 * @param documentName
	 *            The name of the document
	 * @param locator
	 *            The locator of the document
	 */
	public PalDbDocumentNode(PalString documentName, Locator locator) {
		this.documentName = documentName;
		this.locator = locator;
	}

	@Override
	public byte getType() {
		return XTCnode.NODETYPE_DOCUMENT;
	}

	public PalString getDocumentName() {
		return documentName;
	}

	@Override
	public XTCdeweyID getDeweyID() {
		// A document node carries no Dewey ID here, so callers get null.
		return null;
	}

	@Override
	public String getData() {
		return "";
	}

	public byte[] getBytes() {
		return null;
	}

	@Override
	public boolean isDocumentNode() {
		return true;
	}

	public Locator getLocator() {
		return locator;
	}

	@Override
	public PalItem nodeName() {
		return new PalTupleSequence();
	}

	/**
	 * Always yields true
	 */
	@Override
	public boolean booleanValue() {
		return true;
	}

	@Override
	public int compareTo(PalItem obj) throws XTCexception {
		try {
			PalDbDocumentNode cmp = (PalDbDocumentNode) obj;
			// A difference in either the name or the locator ID gives -1; 1 is never returned. For
			// example, the same name with locator IDs 3 and 4 gives -1, so only 0 means equal.
			if (!documentName.eq(cmp.getDocumentName()) || locator.getID() != cmp.getLocator().getID()) {
				return -1;
			} else {
				return 0;
			}
		} catch (ClassCastException cce) {
			// Any other kind of stored node counts as different; a non-node item cannot be
			// compared and raises an exception.
			if (obj instanceof XTCnode) {
				return -1;
			} else {
				throw new XTCexception("PalDbDocumentNode [compareTo] could not compare to " + obj.toString(""));
			}
		}
	}

	@Override
	public boolean equals(PalTuple tuple) throws XTCexception {
		// Only a tuple holding exactly one item can be equal; its single item goes through
		// compareTo.
		if (tuple.tupleSize() == 1) {
			return compareTo(tuple.getTupleItemAtPos(0)) == 0;
		} else {
			return false;
		}
	}

	@Override
	public StringBuilder toString(String indent) {
		return new StringBuilder(indent + "<?xml version=\"1.0\"?>" + "<!-- name=\"" + documentName.toString() + "\" locator=\""
				+ locator.getID() + "\" -->");
	}

}
