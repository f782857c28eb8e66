/*
 * Builds a document's index from subtree events: in INSERT mode each element, attribute and text
 * node is encoded by FullRecordAccess into a record and inserted under its DeweyID bytes. One
 * index iterator is opened lazily on the first insert and reused for every later one; end closes
 * it and hands any collected statistics to the locator. In other modes events are ignored, except
 * an attribute in UPDATE mode, which throws.
 */
package xtc.server.accessSvc.full;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

public class DocumentIndexListener implements SubtreeListener {

	private final ListenMode listenMode;
	private final OpenMode openMode;
	private final Index index;
	/**
	 * Null until the first insert; after that it is the single cursor shared by all inserts until
	 * end closes it.
	 */
	private IndexIterator iterator;
	private Locator locator;
	private FullRecordAccess recordAccess;
	private final boolean createStatistics;

	public DocumentIndexListener(Index index, int docID, ListenMode listenMode, OpenMode openMode,
			Locator locator, boolean createStatistics) {
		this.index = index;
		this.listenMode = listenMode;
		this.openMode = openMode;
		this.locator = locator;
		this.recordAccess = new FullRecordAccess();
		this.createStatistics = createStatistics;
	}

	@Override
	public void processText(XTCtransaction context, Locator locator, XTCdeweyID deweyID, String text)
			throws XTCexception {
		switch (this.listenMode) {
		case INSERT:
			insertText(context, deweyID, text);
			break;
		default:
			break;
		}
	}

	private void insertText(XTCtransaction context, XTCdeweyID deweyID, String text) throws XTCexception {
		// Text records pass vocID -1, so the header's size bits stay zero and the whole payload
		// after the header is the value.
		insertRecord(context, deweyID, recordAccess.createRecord(-1, text, this.locator.getTextCompressor()));
	}

	private void insertRecord(XTCtransaction context, XTCdeweyID deweyID, byte[] record)
			throws XTCexception {

		try {
			// On the first record the cursor is opened at the page built from the document ID, at
			// the first key greater than or equal to this DeweyID; statistics collection, if
			// requested, is switched on only here, once.
			if (iterator == null) {
				PageID pageID = new PageID(deweyID.getDocID());
				iterator = this.index.open(context, pageID, SearchMode.GREATER_OR_EQUAL, deweyID.toBytes(), null,
						this.openMode);

				if (this.createStatistics) {
					iterator.triggerStatistics();
				}
			} else {
				// Later records advance the already open cursor instead of seeking again, so each
				// insert position follows from the previous one.
				this.iterator.next();
			}

			this.iterator.insert(deweyID.toBytes(), record);
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public void processAttribute(XTCtransaction context, Locator locator, XTCdeweyID deweyID, int vocID,
			String name, String value) throws XTCexception {
		switch (this.listenMode) {
		case INSERT:
			insertAttribute(context, deweyID, vocID, value);
			break;
		case UPDATE:
			throw new XTCexception("Not implemented yet.");
		default:
			break;
		}
	}

	private void insertAttribute(XTCtransaction context, XTCdeweyID deweyID, int vocID, String value)
			throws XTCexception {
		insertRecord(context, deweyID, recordAccess.createRecord(vocID, value, this.locator.getTextCompressor()));
	}

	@Override
	public void processElement(XTCtransaction context, Locator locator, XTCdeweyID deweyID, int vocID,
			String name) throws XTCexception {
		switch (this.listenMode) {
		case INSERT:
			insertElement(context, deweyID, vocID);
			break;
		default:
			break;
		}
	}

	private void insertElement(XTCtransaction context, XTCdeweyID deweyID, int vocID) throws XTCexception {
		// Elements pass a null value, giving a record of the header byte plus the vocID bytes
		// only.
		insertRecord(context, deweyID, recordAccess.createRecord(vocID, null, this.locator.getTextCompressor()));
	}

	@Override
	public void begin(XTCtransaction context) throws XTCexception {
		// nothing to do
	}

	@Override
	public void end(XTCtransaction context) throws XTCexception {
		// If no record was inserted during the subtree, no iterator exists, so nothing is closed
		// and no statistics are stored.
		if (this.iterator != null) {
			try {
				this.iterator.close();
				
				if (this.createStatistics) {
					// Statistics are read after close and stored in the locator given to the
					// constructor, not the one passed with each event.
					this.locator.setIndexStatistics(this.iterator.getStatistics());
				}
			} catch (IndexAccessException e) {
				throw new XTCexception(e);
			}
		}
	}
}
