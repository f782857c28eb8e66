/*
 * Binds the navigation callbacks of Traverser to an XTCrecordMgr: each override hands the
 * transaction and node straight to the record manager method of the same name. The depth-first
 * walk in Traverser.run therefore reads the subtree through the record manager, while size and
 * readHazardously pass unchanged to Traverser.
 */
package xtc.server.accessSvc.util;

import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.record.XTCrecordMgr;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Adapts XTCrecordMgr navigation to the Traverser callbacks.
 */
public class RecordMgrTraverser extends Traverser {

	private final XTCrecordMgr recordMgr;

	public RecordMgrTraverser(final XTCrecordMgr recordMgr, final int size, final boolean readHazardously) {
		super(size, readHazardously);
		this.recordMgr = recordMgr;
	}

	@Override
	protected XTCnode getNextSibling(final XTCtransaction t, final XTCnode node) throws XTCexception {
		return recordMgr.getNextSibling(t, node);
	}

	@Override
	protected XTCnode getFirstChild(final XTCtransaction t, final XTCnode node) throws XTCexception {
		return recordMgr.getFirstChild(t, node);
	}

	@Override
	protected XTCnode getPrevSibling(final XTCtransaction t, final XTCnode node) throws XTCexception {
		return recordMgr.getPrevSibling(t, node);
	}

	@Override
	protected XTCnode getLastChild(final XTCtransaction t, final XTCnode node) throws XTCexception {
		return recordMgr.getLastChild(t, node);
	}

	/**
	 * The walk only counts the entries of this list, and asks for it only for element nodes when
	 * attributes are requested.
	 */
	@Override
	protected List<XTCnode> getAttributes(final XTCtransaction t, final XTCnode node) throws XTCexception {
		return recordMgr.getAttributes(t, node);
	}
}
