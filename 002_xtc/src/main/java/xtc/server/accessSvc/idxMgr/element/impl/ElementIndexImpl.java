/*
 * Reads an element index kept as a name directory B+ index, which maps each vocID to the root page
 * and clustering of that vocID's node reference index. open looks up the vocID in the directory at
 * rootPageNo, opens the node reference index and wraps it in an Iterator. The Iterator decodes
 * entries into DeweyIDs with the encoder that matches the index's key and value types. Building
 * goes through ElementIndexBuilder and updates go through ElementIndexListener, and all of them
 * share one BPlusIndex over the given buffer manager.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.element.ElementIndex;
import xtc.server.accessSvc.idxMgr.element.ElementIndexIterator;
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
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

/**
 * Element index stored as a name directory (vocID -> root of a node reference index) plus one
 * node reference index per vocID, encoded according to its clustering.
 */
public class ElementIndexImpl implements ElementIndex {

	private final Index index;
	private final NameDirectoryEncoder directoryEncoder = new NameDirectoyEncoderImpl();

	public ElementIndexImpl(BufferManager bufferMgr) {
		this.index = new BPlusIndex(bufferMgr);
	}

	@Override
	public IndexBuilder createBuilder(XTCtransaction ta, int containerNo, SingleIdxDefinition indexDef) {
		return new ElementIndexBuilder(ta, index, containerNo, indexDef);
	}

	@Override
	public ElementIndexIterator open(XTCtransaction ta, int docID, int rootPageNo, int vocID, SearchMode mode,
			XTCdeweyID start) throws IndexAccessException {

		byte[] entry = index.read(ta, new PageID(rootPageNo), directoryEncoder.encodeKey(vocID));

		// no element of this name is indexed: an empty iterator
		if (entry == null) {
			// With a null IndexIterator, getDeweyID returns null and next returns false from the
			// start.
			return new Iterator(null, docID, null);
		}

		PageID subRoot = directoryEncoder.decodePageID(entry);

		// node references clustered by PCR are ordered by PCR first: they are read from the
		// first entry on, and nodes before start are skipped while iterating
		if (directoryEncoder.decodeClustering(entry) == IndexBuilder.Clustering.PCR) {
			// mode is ignored here. Skipping drops only nodes that compare below start, so a node
			// equal to start is kept whatever mode was asked for.
			IndexIterator iterator = index.open(ta, subRoot, SearchMode.FIRST, null, null, OpenMode.READ);
			return new Iterator(iterator, docID, start);
		}

		// keyed by DeweyID: positioned on start directly
		IndexIterator iterator = (start != null) ? index.open(ta, subRoot, mode, start.toBytes(), null,
				OpenMode.READ) : index.open(ta, subRoot, SearchMode.FIRST, null, null, OpenMode.READ);
		// start is not passed on here, so no skipping happens for DeweyID-keyed indexes.
		return new Iterator(iterator, docID, null);
	}

	@Override
	public SubtreeListener createListener(XTCtransaction ta, ListenMode mode, SingleIdxDefinition indexDef,
			Locator locator) {
		return new ElementIndexListener(index, indexDef, mode);
	}

	/**
	 * Decodes the node references of one vocID.
	 */
	private static class Iterator implements ElementIndexIterator {

		private final IndexIterator iterator;
		private final int docID;
		private final XTCdeweyID start;
		/**
		 * Chosen from the index's key and value types, not from the directory's clustering byte.
		 * It stays null when the iterator is null, and every method checks for that first.
		 */
		private NodeReferenceEncoder encoder;

		Iterator(IndexIterator iterator, int docID, XTCdeweyID start) throws IndexAccessException {
			this.iterator = iterator;
			this.docID = docID;
			this.start = start;

			if (iterator != null) {
				this.encoder = EncoderHelper.getEncoder(iterator.getKeyType(), iterator.getValueType());
				skipBeforeStart();
			}
		}

		/**
		 * Advances past entries that sort before start and stops on the first entry at or after
		 * it, or at the end, where getDeweyID is null. For example, with entries A < start <= B,
		 * it stops on B.
		 */
		private void skipBeforeStart() throws IndexAccessException {
			if (start != null) {
				XTCdeweyID current = getDeweyID();
				while (current != null && current.compareTo(start) < 0) {
					iterator.next();
					current = getDeweyID();
				}
			}
		}

		@Override
		public XTCdeweyID getDeweyID() throws IndexAccessException {
			if (iterator == null) {
				return null;
			}

			byte[] key = iterator.getKey();
			if (key == null) {
				return null;
			}
			return encoder.decodeDeweyID(docID, key, iterator.getValue());
		}

		@Override
		public boolean next() throws IndexAccessException {
			if (iterator == null) {
				return false;
			}

			// The result needs both a successful move and a key after skipping, because skipping
			// can run past the last entry.
			boolean moved = iterator.next();
			skipBeforeStart();
			return moved && iterator.getKey() != null;
		}

		@Override
		public void close() throws IndexAccessException {
			if (iterator != null) {
				iterator.close();
			}
		}
	}
}
