package xtc.server.accessSvc.elementless;

import java.util.LinkedList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Scans the subtree of root from start on in document order. Elements with content have no
 * record of their own; they are rebuilt from the path synopsis before the first record of their
 * subtree. With delete set, every consumed record is removed from the index.
 */
public class ElementlessRecordScanner implements SubtreeScanner {

	private final XTCtransaction ta;
	private final PathSynopsisMgr ps;
	private final XTCdeweyID root;
	private final XTCdeweyID start;
	private final Locator locator;
	private final boolean delete;
	private final ElementlessNodeBuilder builder;
	/**
	 * A single record can queue its missing ancestor elements plus its own node.
	 */
	private final LinkedList<XTCnode> pending = new LinkedList<XTCnode>();
	private IndexIterator iterator;
	/** the node returned last by the scan; its ancestors are already returned */
	private XTCdeweyID lastNode;

	public ElementlessRecordScanner(XTCtransaction ta, ElementlessIndex index, PathSynopsisMgr ps,
			XTCdeweyID root, XTCdeweyID start, Locator locator, boolean delete) throws XTCexception {
		this.ta = ta;
		this.ps = ps;
		this.root = root;
		this.start = start;
		this.locator = locator;
		this.delete = delete;
		this.builder = new ElementlessNodeBuilder(ps);

		try {
			this.iterator = index.open(ta, new PageID(root.getDocID()), SearchMode.LEAST_HAVING_PREFIX,
					start.toBytes(), null, delete ? OpenMode.UPDATE : OpenMode.READ);
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public boolean hasNext() throws XTCexception {
		// A record is read only when the queue is empty, because one record may yield several
		// nodes.
		if (pending.isEmpty() && iterator != null) {
			readRecord();
		}
		return !pending.isEmpty();
	}

	@Override
	public XTCnode next() throws XTCexception {
		if (!hasNext()) {
			throw new XTCexception(getClass(), "next", "No more nodes in subtree %s.", root);
		}
		return pending.removeFirst();
	}

	/**
	 * Reads the current record and queues the not yet returned ancestors and the record's own node.
	 */
	private void readRecord() throws XTCexception {
		try {
			byte[] key = iterator.getKey();

			if (key == null) {
				// When the index is exhausted nothing is queued, so hasNext returns false.
				return;
			}

			XTCdeweyID recordID = new XTCdeweyID(root.getDocID(), key);

			// the scan ends at the first record outside the subtree
			if (!recordID.isDescendantOrSelfOf(root)) {
				// The iterator is not advanced, so later hasNext calls stop here again.
				return;
			}

			byte[] record = iterator.getValue();
			int pcr = builder.getPCR(record);

			// Ancestors are queued from level 0 downward, so they precede their descendants in
			// document order.
			for (int level = 0; level < recordID.getLevel(); level++) {
				XTCdeweyID ancestorID = recordID.getAncestorDeweyID(level);

				// attribute roots are no nodes; ancestors before start or already returned are skipped
				if (ancestorID.isAttributeRoot() || ancestorID.compareTo(start) < 0
						|| (lastNode != null && ancestorID.isAncestorOrSelfOf(lastNode))) {
					continue;
				}

				// Each ancestor's path synopsis node is derived from the record's PCR at that
				// level.
				PsNode psNode = ps.getAncestor(ta, locator, pcr, level);
				ancestorID.setPCR(psNode.getPCR());
				pending.add(new XTCnode(ancestorID, locator, XTCnode.NODETYPE_ELEMENT, psNode.getName(), null,
						psNode.getVocID()));
			}

			pending.add(builder.buildRecord(ta, locator, recordID, record));
			lastNode = recordID;

			// deleting the record moves the iterator onto the following one
			if (delete) {
				iterator.delete();
			} else {
				iterator.next();
			}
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
				// The iterator is dropped even if close fails. Later hasNext calls then return
				// only nodes already queued.
				iterator = null;
			}
		}
	}
}
