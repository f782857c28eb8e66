/*
 * Base for nodes read from the database: adding children or attributes and getting or setting text
 * data all throw XTCexception, so these nodes cannot be changed through the PalNode methods.
 * Subclasses give the node type and the indented string form. The name comes from the node itself
 * as an XTCnode rather than from a stored field.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalAbstractItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;

/**
 * An abstract class that represents a general database node.
 */
public abstract class PalAbstractDbNode extends PalAbstractItem implements XTCdbNode {

	@Override
	public void addChild(PalItem item) throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + " [addChild] not possible for database nodes.");
	}

	@Override
	public void addAttribute(PalItem item) throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + " [addAttribute] not possible for database nodes.");
	}

	@Override
	public boolean isConstructedNode() {
		return false;
	}

	@Override
	public boolean isDocumentNode() {
		return false;
	}

	@Override
	public PalItem nodeName() {
		// The cast requires the concrete subclass to also be an XTCnode; otherwise this throws
		// ClassCastException.
		String name = ((XTCnode) this).getName();
		// A null name yields an empty sequence instead of a PalString.
		if (name != null) {
			return new PalString(name);
		} else
			return new PalTupleSequence();
	}

	@Override
	public String getTextData() throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + "[getTextData] not allowed.");
	}

	@Override
	public void setTextData(String text) throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + "[setTextData] not allowed.");
	}

	@Override
	public abstract byte getType();

	@Override
	public abstract StringBuilder toString(String indent);
}
