package xtc.server.accessSvc.full;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Scans the document index of a fully stored document from a start DeweyID; every record is one
 * node. Without a root the scan runs to the end of the document and the caller stops at the end of
 * its subtree or range; with a root it ends at the first node outside the root's subtree.
 */
public class FullRecordScanner implements SubtreeScanner {

	private final XTCtransaction ta;
	private final Locator locator;
	private final FullNodeBuilder builder;
	private final boolean delete;
	private final int docID;
	private final XTCdeweyID root;
	private IndexIterator iterator;

	public FullRecordScanner(XTCtransaction ta, Index index, XTCdeweyID start, Locator locator,
			FullNodeBuilder builder, boolean delete) throws XTCexception {
		this(ta, index, null, start, locator, builder, delete);
	}

	public FullRecordScanner(XTCtransaction ta, Index index, XTCdeweyID root, XTCdeweyID start, Locator locator,
			FullNodeBuilder builder, boolean delete) throws XTCexception {
		this.ta = ta;
		this.root = root;
		this.locator = locator;
		this.builder = builder;
		this.delete = delete;
		// The doc ID is taken from start, since keys alone are turned back into DeweyIDs with it.
		this.docID = start.getDocID();

		try {
			// The first record returned is start itself or the next key after it.
			this.iterator = index.open(ta, locator.getRootPageID(), SearchMode.GREATER_OR_EQUAL, start.toBytes(),
					null, delete ? OpenMode.UPDATE : OpenMode.READ);
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public boolean hasNext() throws XTCexception {
		try {
			byte[] key = (iterator != null) ? iterator.getKey() : null;
			// With a root, the scan stops at the first key outside its subtree. Without a root,
			// every record up to the end of the document qualifies.
			return (key != null) && ((root == null) || new XTCdeweyID(docID, key).isDescendantOrSelfOf(root));
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public XTCnode next() throws XTCexception {
		try {
			byte[] key = iterator.getKey();

			if (key == null) {
				// next does not check the root bound, so callers must ask hasNext first.
				throw new XTCexception(getClass(), "next", "No more records.");
			}

			XTCnode node = builder.buildRecord(ta, locator, new XTCdeweyID(docID, key), iterator.getValue());

			// deleting the entry moves the iterator onto the following one
			if (delete) {
				iterator.delete();
			} else {
				iterator.next();
			}

			return node;
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public void close() throws XTCexception {
		if (iterator != null) {
			try {
				iterator.close();
			} catch (IndexAccessException e) {
				throw new XTCexception(e);
			} finally {
				// The iterator is dropped even if close fails, so close is not retried.
				iterator = null;
			}
		}
	}
}
