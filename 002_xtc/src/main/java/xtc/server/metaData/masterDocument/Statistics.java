package xtc.server.metaData.masterDocument;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * The document statistics descriptor of one document: the page of its docStat estimator index,
 * kept as attribute of the document's catalog entry. Without a catalog entry (docNode null) the
 * page is held in memory only.
 */
public class Statistics {

	/** attribute of the catalog entry holding the descriptor page */
	public static final String DESCRIPTOR_ATTRIBUTE = "docStatistics";

	private final XTCnode docNode;

	private final XTCnodeMgr nodeMgr;

	/** null = never stored */
	private PageID descriptorPageID = null;

	public Statistics(XTCtransaction t, XTCnode docNode, XTCnodeMgr nodeMgr) throws XTCexception {
		this.docNode = docNode;
		this.nodeMgr = nodeMgr;
	}

	/**
	 * Reads the descriptor page from the catalog entry.
	 */
	public void update(XTCtransaction t) throws XTCexception {
		// Without a catalog entry the page held in memory is kept unchanged.
		if (docNode == null) {
			return;
		}
		XTCnode attNode = nodeMgr.getAttribute(t, docNode, DESCRIPTOR_ATTRIBUTE);
		// The attribute holds the page number in decimal; a missing attribute resets the page to
		// null, text that is not a number throws NumberFormatException.
		descriptorPageID = (attNode != null) ? new PageID(Integer.parseInt(attNode.getValue())) : null;
	}

	public PageID getDescriptorPageID() {
		return descriptorPageID;
	}

	public void setDescriptorPageID(PageID descriptorPageID) {
		this.descriptorPageID = descriptorPageID;
	}

	/**
	 * Writes the descriptor page to the catalog entry.
	 */
	public void persist(XTCtransaction t) throws XTCexception {
		if (docNode == null) {
			return;
		}
		// A page must have been set before persisting; null cannot be written.
		nodeMgr.setAttribute(t, docNode, DESCRIPTOR_ATTRIBUTE, String.valueOf(descriptorPageID.value()));
	}
}
