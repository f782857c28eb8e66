/*
 * Builds an element index in two phases. startElement buffers each node of a covered vocID in a
 * sorter, which is created on that vocID's first node with the vocID's clustering.
 * finalizeIndexBuilder drains each sorter into a new node reference index and records that index's
 * root and clustering in a name directory index. The TreeMap keeps vocIDs ascending, so directory
 * entries go through the LOAD iterator in ascending vocID order. finalizeIndexBuilder runs once
 * after all nodes; it stores the directory root as the definition's ID and cleans every sorter,
 * whether or not the build succeeds.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import java.util.Map;
import java.util.TreeMap;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCSort.XTCsort;
import xtc.server.util.XTCSort.XTCsortItem;
import xtc.server.util.XTCSort.XTCsortMerge03;
import xtc.server.util.XTCSort.XTCsortNoSort;
import xtc.server.util.XTCdiagMgr;

/**
 * Collects the element nodes of the indexed vocIDs, one sort per vocID, and loads them in
 * finalizeIndexBuilder into one node reference index per vocID plus the name directory.
 */
public class ElementIndexBuilder implements IndexBuilder {

	private final XTCtransaction ta;
	private final Index index;
	private final int containerNo;
	private final SingleIdxDefinition idxDefinition;
	private final NameDirectoryEncoder directoryEncoder = new NameDirectoyEncoderImpl();
	/** per vocID, in ascending vocID order as the directory is loaded */
	private final TreeMap<Integer, VocIDNodes> nodes = new TreeMap<Integer, VocIDNodes>();

	/**
	 * Build state for one vocID: the clustering that is written to the directory, the encoder it
	 * selects, and the sorter holding that vocID's entries until finalize.
	 */
	private static class VocIDNodes {
		final IndexBuilder.Clustering clustering;
		final NodeReferenceEncoder encoder;
		final XTCsort sorter;

		VocIDNodes(XTCtransaction ta, IndexBuilder.Clustering clustering) {
			this.clustering = clustering;
			this.encoder = EncoderHelper.getEncoder(clustering);

			// Only encoders that report sortRequired get the external merge sort; the others get
			// XTCsortNoSort.
			if (encoder.sortRequired()) {
				sorter = new XTCsortMerge03();
				sorter.SortInitialize(ta, XTCsort.SortType.External, encoder.getKeyType(), encoder.getValueType(),
						5000000, XTCsort.SortDirection.ASC);
			} else {
				sorter = new XTCsortNoSort();
				sorter.SortInitialize(ta, XTCsort.SortType.NoSort, encoder.getKeyType(), encoder.getValueType(),
						5000000, XTCsort.SortDirection.ASC);
			}
		}
	}

	public ElementIndexBuilder(XTCtransaction ta, Index index, int containerNo, SingleIdxDefinition indexDef) {
		this.ta = ta;
		this.index = index;
		this.containerNo = containerNo;
		this.idxDefinition = indexDef;
	}

	@Override
	public void startElement(int vocID, XTCdeweyID deweyID) throws XTCexception {
		// Nodes whose vocID the definition does not cover are dropped before any sorter exists, so
		// only covered vocIDs can get a directory entry.
		if (!idxDefinition.elementIndexContainsVocID(vocID)) {
			return;
		}

		// Created lazily on a vocID's first node, so a covered vocID with no nodes gets neither a
		// node reference index nor a directory entry.
		VocIDNodes vocIDNodes = nodes.get(vocID);
		if (vocIDNodes == null) {
			vocIDNodes = new VocIDNodes(ta, getClustering(idxDefinition, vocID));
			nodes.put(vocID, vocIDNodes);
		}

		vocIDNodes.sorter.addItem(new XTCsortItem(vocIDNodes.encoder.encodeKey(deweyID), vocIDNodes.encoder
				.encodeValue(deweyID)));
	}

	/**
	 * The clustering given for the vocID in the including list, else the definition's.
	 */
	static IndexBuilder.Clustering getClustering(SingleIdxDefinition def, int vocID) {
		// ElementIndexListener also uses this, so an index it creates later for a new vocID gets
		// the same clustering as a bulk build would.
		IndexBuilder.Clustering clustering = def.getIncludingVocIDs().get(vocID);
		return (clustering != null) ? clustering : def.getClustering();
	}

	@Override
	public void attribute(int vocID, XTCdeweyID deweyID, String value) throws XTCexception {
		// attributes are not indexed
	}

	@Override
	public void characters(String value, XTCdeweyID deweyID) throws XTCexception {
		// text is not indexed
	}

	@Override
	public void endElement() throws XTCexception {
		// nothing to do
	}

	@Override
	public void finalizeIndexBuilder() throws XTCexception {
		try {
			long start = System.nanoTime();

			// The directory is created before any node reference index so that its root page can
			// become the definition's ID at the end.
			PageID directoryID = index.createIndex(ta, containerNo, directoryEncoder.getKeyType(), directoryEncoder
					.getValueType(), true, true);

			// Statistics are switched on before loading, so getStatistics after close can be
			// handed to the definition.
			IndexIterator directory = index.open(ta, directoryID, SearchMode.FIRST, null, null, OpenMode.LOAD);
			directory.triggerStatistics();
			boolean first = true;

			// Each sub-index is loaded completely before its directory entry is written, because
			// the entry stores the sub-index root.
			for (Map.Entry<Integer, VocIDNodes> entry : nodes.entrySet()) {
				PageID subIndexID = loadNodeReferences(entry.getValue());

				// The first insert goes at the iterator's initial position, and each later one
				// follows a next(). For example, vocIDs 3 and 7 give insert(3), next(), insert(7).
				if (!first) {
					directory.next();
				}
				directory.insert(directoryEncoder.encodeKey(entry.getKey()), directoryEncoder.encodeValue(subIndexID,
						entry.getValue().clustering));
				first = false;
			}

			directory.close();
			idxDefinition.setIndexStatistics(directory.getStatistics());

			long end = System.nanoTime();
			// The nanoTime difference divided by 1000000 gives milliseconds; for example,
			// 2500000000 ns is reported as 2500 ms.
			XTCdiagMgr.addMessage(26, -1, "Building element index took " + ((end - start) / 1000000) + " ms");

			// The ID is set only after every load has succeeded. On IndexAccessException it is
			// left unchanged and the failure is rethrown wrapped in XTCexception.
			idxDefinition.setID(directoryID.value());
		} catch (IndexAccessException ex) {
			throw new XTCexception(ex);
		} finally {
			// Runs on success and on failure, including for sorters that were never finalized
			// because an earlier load failed.
			for (VocIDNodes vocIDNodes : nodes.values()) {
				vocIDNodes.sorter.cleanSort();
			}
		}
	}

	private PageID loadNodeReferences(VocIDNodes vocIDNodes) throws IndexAccessException {
		NodeReferenceEncoder encoder = vocIDNodes.encoder;
		// finalizeSort must come before getNextItem; after it, the sorter yields items until it
		// returns null.
		vocIDNodes.sorter.finalizeSort();

		// The fifth argument is true only when the encoder's keys are DeweyIDs.
		PageID subIndexID = index.createIndex(ta, containerNo, encoder.getKeyType(), encoder.getValueType(),
				encoder.getKeyType() == FieldType.DEWEYID, true);
		IndexIterator writer = index.open(ta, subIndexID, SearchMode.FIRST, null, null, OpenMode.LOAD);

		// Each item is inserted at the current position and the writer then advances, so the next
		// item lands after it.
		XTCsortItem item = vocIDNodes.sorter.getNextItem();
		while (item != null) {
			writer.insert(item.getKey(), item.getValue());
			writer.next();
			item = vocIDNodes.sorter.getNextItem();
		}

		writer.close();
		return subIndexID;
	}

	@Override
	public SingleIdxDefinition getDefinition() {
		return idxDefinition;
	}
}
