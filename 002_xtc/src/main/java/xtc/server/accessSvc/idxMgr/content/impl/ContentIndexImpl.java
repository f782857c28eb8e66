/*
 * Serves content indexes stored as B+ trees on a buffer manager. It hands out builders that
 * bulk-load new indexes and listeners that follow changes, and it opens read iterators over a
 * built index identified by its root page. Each open overload positions the tree at the encoded
 * lower bound. Checking both bounds and the inclusive flags is left to ContentIndexIteratorImpl,
 * which receives the raw bounds in the same type.
 */
package xtc.server.accessSvc.idxMgr.content.impl;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.content.ContentIndex;
import xtc.server.accessSvc.idxMgr.content.ContentIndexIterator;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

public class ContentIndexImpl implements ContentIndex {

	private final Index index;
	/**
	 * Used only to encode start keys; its STRING key type does not matter, since
	 * DefaultContentEncoder ignores the key type when encoding.
	 */
	private final ContentEncoder encoder;

	public ContentIndexImpl(BufferManager bufferManager) {
		this.index = new BPlusIndex(bufferManager);
		this.encoder = new DefaultContentEncoder();
	}

	/**
	 * Builders and listeners work on the same index object as the readers.
	 */
	public IndexBuilder createBuilder(XTCtransaction ctransaction,
			int containerNo, SingleIdxDefinition idxDefinition) {
		return new ContentIndexBuilder(ctransaction, index, containerNo,
				idxDefinition);
	}

	public ContentIndexIterator open(XTCtransaction ctransaction,
			Locator locator, int rootID, SearchMode searchMode, String minKey,
			String maxKey, boolean includeMin, boolean includeMax)
			throws IndexAccessException {

		// A null minKey passes no start key, so the search mode alone decides where reading
		// begins; maxKey is never sent to the index.
		IndexIterator indexIterator = index.open(ctransaction, new PageID(
				rootID), searchMode, minKey != null ? encoder.encodeKey(minKey)
				: null, null, OpenMode.READ);

		return new ContentIndexIteratorImpl(indexIterator, locator, minKey,
				maxKey, includeMin, includeMax);
	}

	public ContentIndexIterator open(XTCtransaction ctransaction,
			Locator locator, int rootID, SearchMode searchMode, int minKey,
			int maxKey, boolean includeMin, boolean includeMax)
			throws IndexAccessException {
		// -1 marks a missing lower bound, so a real bound of -1 also starts without a start key
		// and is checked only by the iterator.
		IndexIterator indexIterator = index.open(ctransaction, new PageID(
				rootID), searchMode, minKey != -1 ? encoder.encodeKey(minKey)
				: null, null, OpenMode.READ);
		return new ContentIndexIteratorImpl(indexIterator, locator, minKey,
				maxKey, includeMin, includeMax);
	}

	public ContentIndexIterator open(XTCtransaction ctransaction,
			Locator locator, int rootID, SearchMode searchMode, long minKey,
			long maxKey, boolean includeMin, boolean includeMax)
			throws IndexAccessException {
		// Uses the same -1 convention as the int overload.
		IndexIterator indexIterator = index.open(ctransaction, new PageID(
				rootID), searchMode,
				minKey != -1 ? encoder.encodeKey(minKey)
				: null, null, OpenMode.READ);
		return new ContentIndexIteratorImpl(indexIterator, locator, minKey,
				maxKey, includeMin, includeMax);
	}

	public ContentIndexIterator open(XTCtransaction ctransaction,
			Locator locator, int rootID, SearchMode searchMode, double minKey,
			double maxKey, boolean includeMin, boolean includeMax)
			throws IndexAccessException {
		// Same -1 convention; the comparison matches exactly -1.0.
		IndexIterator indexIterator = index.open(ctransaction, new PageID(
				rootID), searchMode, minKey != -1 ? encoder.encodeKey(minKey)
				: null, null, OpenMode.READ);
		return new ContentIndexIteratorImpl(indexIterator, locator, minKey,
				maxKey, includeMin, includeMax);
	}

	public SubtreeListener createListener(XTCtransaction xtcTransaction,
			ListenMode listenMode, SingleIdxDefinition idxDefinition, Locator path) {
		return new ContentIndexListener(index, idxDefinition, listenMode);
	}

}
