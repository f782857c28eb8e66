package xtc.server.metaData.pathSynopsis.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsis;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisNode;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

/**
 * Stores a path synopsis in an index of its own: one record per node with the PCR as key and the
 * value written by {@link PathSynopsisNodeRecordAccess#encodeValue(PathSynopsisNode)}. The root
 * page of the index is the index number of the path synopsis.
 */
public class PathSynopsisConverterImpl implements PathSynopsisConverter {

	private final Index index;

	private final PathSynopsisNodeBuilder nodeBuilder;

	public PathSynopsisConverterImpl(BufferManager bufferManager, DictionaryMgr dictionaryMgr) {
		this.index = new BPlusIndex(bufferManager);
		this.nodeBuilder = new PathSynopsisNodeBuilder(dictionaryMgr);
	}

	/**
	 * Creates an empty path synopsis stored in container cntNo.
	 */
	@Override
	public PathSynopsis createPathSynopsis(XTCtransaction trans, int cntNo) throws XTCexception {
		try {
			PageID root = index.createIndex(trans, cntNo, FieldType.INTEGER, FieldType.PATHSYNOPSIS_RECORD, true);
			// The root page number becomes the index number by which the synopsis is loaded later.
			return new PathSynopsis(root.value());
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Loads the path synopsis stored in the index with root page psIdx.
	 */
	@Override
	public PathSynopsis loadPathSynopsis(XTCtransaction trans, int psIdx) throws XTCexception {
		PathSynopsis synopsis = new PathSynopsis(psIdx);
		List<byte[][]> records = new ArrayList<byte[][]>();
		try {
			IndexIterator it = index.open(trans, new PageID(psIdx), SearchMode.FIRST, null, null, OpenMode.READ);
			// A null key marks the end of the index.
			while (it.getKey() != null) {
				records.add(new byte[][] { it.getKey(), it.getValue() });
				it.next();
			}
			it.close();
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
		// a parent has a smaller PCR than its children and must be decoded first
		Collections.sort(records, new Comparator<byte[][]>() {
			@Override
			public int compare(byte[][] r1, byte[][] r2) {
				// Keys are compared as int PCRs, not as byte arrays.
				return Integer.compare(XTCcalc.getInt(r1[0]), XTCcalc.getInt(r2[0]));
			}
		});
		// An empty index leaves the highest stored PCR at 0.
		int maxPCR = 0;
		for (byte[][] record : records) {
			PathSynopsisNode node = nodeBuilder.decode(trans, synopsis, record[0], record[1]);
			// Nodes read from storage are marked stored so they are updated, not appended, later.
			node.setStored(true);
			maxPCR = Math.max(maxPCR, node.getPCR());
		}
		synopsis.setMaxStoredPCR(maxPCR);
		return synopsis;
	}

	/**
	 * Writes all nodes: appends the new ones and updates the stored ones.
	 */
	@Override
	public void storePathSynopsis(XTCtransaction trans, PathSynopsis synopsis) throws XTCexception {
		PageID root = new PageID(synopsis.getIndexNumber());
		try {
			for (PathSynopsisNode node : synopsis.getNodes()) {
				byte[] key = nodeBuilder.encodeKey(node);
				byte[] value = nodeBuilder.encodeValue(node);
				// The stored value decides between insert and update; update needs the old value.
				byte[] old = index.read(trans, root, key);
				if (old == null) {
					index.insert(trans, root, key, value);
				} else {
					index.update(trans, root, key, old, value);
				}
				// Marked after each write, so an exception part way leaves the nodes written so
				// far marked.
				markStored(synopsis, node);
			}
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public void appendNode(XTCtransaction trans, PathSynopsis synopsis, PathSynopsisNode node) throws XTCexception {
		try {
			// Inserted without checking for an existing record; meant for nodes not stored yet.
			index.insert(trans, new PageID(synopsis.getIndexNumber()), nodeBuilder.encodeKey(node),
					nodeBuilder.encodeValue(node));
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
		markStored(synopsis, node);
	}

	@Override
	public void appendNodes(XTCtransaction trans, PathSynopsis synopsis, Collection<PathSynopsisNode> nodes)
			throws XTCexception {
		for (PathSynopsisNode node : nodes) {
			appendNode(trans, synopsis, node);
		}
	}

	/**
	 * Appends all nodes with a PCR above pcr.
	 */
	@Override
	public void appendNodes(XTCtransaction trans, PathSynopsis synopsis, int pcr) throws XTCexception {
		for (PathSynopsisNode node : synopsis.getNodes()) {
			// Strictly greater: with pcr 5 the nodes with PCR 6, 7 and so on are appended.
			if (node.getPCR() > pcr) {
				appendNode(trans, synopsis, node);
			}
		}
	}

	private void markStored(PathSynopsis synopsis, PathSynopsisNode node) {
		node.setStored(true);
		// Locked on the synopsis so that the check and the set are one step and concurrent writers
		// cannot lower the highest stored PCR.
		synchronized (synopsis) {
			if (node.getPCR() > synopsis.getMaxStoredPCR()) {
				synopsis.setMaxStoredPCR(node.getPCR());
			}
		}
	}
}
