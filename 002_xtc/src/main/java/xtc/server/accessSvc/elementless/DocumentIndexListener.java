package xtc.server.accessSvc.elementless;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Writes the nodes reported during a subtree walk into the elementless document index. Text and
 * attributes get a record each; an element is kept pending and written as an empty-element record
 * only if the next node is not its descendant (or at the end). Only INSERT mode writes.
 */
public class DocumentIndexListener implements SubtreeListener {

	private final ElementlessIndex index;
	private final int docID;
	private final ListenMode listenMode;
	private final OpenMode openMode;
	private final Locator locator;
	private final boolean createStatistics;
	private final ElementlessRecordAccess recordAccess;
	private ElementlessIndexIterator iterator;
	/**
	 * This is the element reported last. Whether it gets a record depends on the next node
	 * reported.
	 */
	private XTCdeweyID pendingElement;
	/** level of the parent of the first node, -1 for a whole document */
	private int parentLevel = -1;
	/**
	 * Set by the first non-null node. If end runs without any node, parentLevel stays -1.
	 */
	private boolean started;

	public DocumentIndexListener(ElementlessIndex index, int docID, ListenMode listenMode, OpenMode openMode,
			Locator locator, boolean createStatistics) {
		this.index = index;
		this.docID = docID;
		this.listenMode = listenMode;
		this.openMode = openMode;
		this.locator = locator;
		this.createStatistics = createStatistics;
		this.recordAccess = new ElementlessRecordAccess();
	}

	@Override
	public void processText(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, String text)
			throws XTCexception {
		if (listenMode == ListenMode.INSERT) {
			checkPendingElement(ta, deweyID);
			insertRecord(ta, deweyID, recordAccess.createRecord(deweyID.getPCR(), text, this.locator
					.getTextCompressor()));
		}
	}

	@Override
	public void processAttribute(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID,
			String attributeName, String attributeValue) throws XTCexception {
		if (listenMode == ListenMode.INSERT) {
			checkPendingElement(ta, deweyID);
			insertRecord(ta, deweyID, recordAccess.createRecord(deweyID.getPCR(), attributeValue, this.locator
					.getTextCompressor()));
		}
	}

	@Override
	public void processElement(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID,
			String name) throws XTCexception {
		if (listenMode == ListenMode.INSERT) {
			checkPendingElement(ta, deweyID);
			// The element is not written yet; the next node reported decides whether it gets a
			// record.
			pendingElement = deweyID;
		}
	}

	/**
	 * The pending element gets a record only if the next node is not its descendant.
	 */
	private void checkPendingElement(XTCtransaction ta, XTCdeweyID next) throws XTCexception {
		// the first node reported is the root of the inserted subtree
		if (!started && next != null) {
			started = true;
			// For example, a first node at level 3 gives parentLevel 2.
			parentLevel = next.getLevel() - 1;
		}

		if (pendingElement != null) {
			XTCdeweyID element = pendingElement;
			// The pending element is cleared before its record is written, so no later node can
			// see it again.
			pendingElement = null;

			// A null next marks the end of the walk. The pending element then has no descendant
			// and is written as an empty-element record.
			if (next == null || !element.isAncestorOf(next)) {
				insertRecord(ta, element, recordAccess.createRecord(element.getPCR(), null, locator
						.getTextCompressor()));
			}
		}
	}

	private void insertRecord(XTCtransaction ta, XTCdeweyID deweyID, byte[] record) throws XTCexception {
		try {
			// one iterator for all records; they arrive in ascending DeweyID order
			if (iterator == null) {
				// Opened at the first record's key, so that record is inserted at its place.
				iterator = index.open(ta, new PageID(docID), SearchMode.GREATER_OR_EQUAL, deweyID.toBytes(), null,
						openMode);

				if (createStatistics) {
					iterator.triggerStatistics();
				}

				// the first record of a subtree may give content to a parent stored as empty element
				if (parentLevel >= 0) {
					// Only the first record of a subtree goes through here. The return skips the
					// plain insert because insertPrefixAware has already inserted.
					iterator.insertPrefixAware(deweyID.toBytes(), record, parentLevel);
					return;
				}
			} else {
				// The iterator moves past the previous record first, which assumes records arrive
				// in ascending DeweyID order.
				iterator.next();
			}

			iterator.insert(deweyID.toBytes(), record);
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public void begin(XTCtransaction ta) throws XTCexception {
		// nothing to do
	}

	@Override
	public void end(XTCtransaction ta) throws XTCexception {
		if (listenMode == ListenMode.INSERT) {
			// Flushes an element still pending at the end of the walk.
			checkPendingElement(ta, null);
		}

		if (iterator != null) {
			try {
				iterator.close();

				if (createStatistics) {
					// Statistics are read only after the iterator is closed.
					locator.setIndexStatistics(iterator.getStatistics());
				}
			} catch (IndexAccessException e) {
				throw new XTCexception(e);
			}
		}
	}
}
