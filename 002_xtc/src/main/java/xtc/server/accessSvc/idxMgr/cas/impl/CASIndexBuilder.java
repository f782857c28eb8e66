/*
 * Builds a content-and-structure index in two phases. During a document walk, attribute values and
 * texts whose PCR the definition selects are encoded as key/value pairs and fed to an external
 * merge sort. finalizeIndexBuilder then creates the index, loads the pairs in ascending key order,
 * and stores the statistics and the new ID in the definition. Elements contribute nothing, and the
 * sort is cleaned up whether loading succeeds or fails.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCSort.XTCsort;
import xtc.server.util.XTCSort.XTCsortItem;
import xtc.server.util.XTCSort.XTCsortMerge03;
import xtc.server.util.XTCdiagMgr;

/**
 * Collects (content, node) entries of the text and attribute nodes whose PCR is in the
 * definition (or of all of them for a generic definition), sorts them by key and bulk-loads them
 * into a newly created index in finalizeIndexBuilder.
 */
public class CASIndexBuilder implements IndexBuilder {

	private final XTCtransaction ta;
	private final Index index;
	private final int containerNo;
	private final SingleIdxDefinition idxDefinition;
	private final CASEncoder encoder;
	private final XTCsort sorter;

	public CASIndexBuilder(XTCtransaction ta, Index index, int containerNo, SingleIdxDefinition indexDef,
			Locator locator) {
		this.ta = ta;
		this.index = index;
		this.containerNo = containerNo;
		this.idxDefinition = indexDef;
		// without a key type the content is encoded as a string, as in CASIndexListener
		this.encoder = EncoderHelper.getEncoder(indexDef.getClustering(),
				(indexDef.getKeyType() != null) ? indexDef.getKeyType() : FieldType.STRING);
		// The sorter uses the encoder's key and value types, so sorted items go into the index
		// unchanged.
		this.sorter = new XTCsortMerge03();
		this.sorter.SortInitialize(ta, XTCsort.SortType.External, encoder.getKeyType(), encoder.getValueType(),
				5000000, XTCsort.SortDirection.ASC);
	}

	@Override
	public void startElement(int vocID, XTCdeweyID deweyID) throws XTCexception {
		// elements have no content of their own
	}

	@Override
	public void attribute(int vocID, XTCdeweyID deweyID, String value) throws XTCexception {
		addContent(value, deweyID);
	}

	@Override
	public void characters(String value, XTCdeweyID deweyID) throws XTCexception {
		addContent(value, deweyID);
	}

	private void addContent(String content, XTCdeweyID deweyID) throws XTCexception {
		int pcr = deweyID.getPCR();

		// A generic definition indexes every PCR. Otherwise a node whose PCR is not listed adds no
		// entry.
		if (!idxDefinition.getPCRs().contains(pcr) && !idxDefinition.isGeneric()) {
			return;
		}

		byte[] key;
		FieldType keyType = idxDefinition.getKeyType();
		try {
			if (keyType == null) {
				key = encoder.encodeKey(content, deweyID, pcr);
			} else {
				// Numeric key types parse the content first. INTEGER turns "42" into 42, while
				// "4.2" or an empty string raises NumberFormatException. STRING and any other type
				// keep the text.
				switch (keyType) {
				case INTEGER:
					key = encoder.encodeKey(Integer.parseInt(content), deweyID, pcr);
					break;
				case DOUBLE:
					key = encoder.encodeKey(Double.parseDouble(content), deweyID, pcr);
					break;
				case LONG:
					key = encoder.encodeKey(Long.parseLong(content), deweyID, pcr);
					break;
				default:
					key = encoder.encodeKey(content, deweyID, pcr);
				}
			}
		} catch (NumberFormatException e) {
			// One unparsable value fails the whole build rather than being skipped.
			throw new XTCexception("A CAS index of type " + keyType + " cannot be created for mixed-type contents!");
		}

		sorter.addItem(new XTCsortItem(key, encoder.encodeValue(content, deweyID, pcr)));
	}

	@Override
	public void endElement() throws XTCexception {
		// nothing to do
	}

	@Override
	public void finalizeIndexBuilder() throws XTCexception {
		try {
			long start = System.nanoTime();

			// Finalizing completes the sort, so getNextItem then returns items in ascending key
			// order.
			this.sorter.finalizeSort();

			PageID indexID = index.createIndex(ta, containerNo, encoder.getKeyType(), encoder.getValueType(),
					idxDefinition.unique(), true);

			// In LOAD mode, insert followed by next for each item writes the sorted keys one after
			// another into the fresh index.
			IndexIterator writer = index.open(ta, indexID, SearchMode.FIRST, null, null, OpenMode.LOAD);
			writer.triggerStatistics();

			XTCsortItem sortItem = sorter.getNextItem();
			while (sortItem != null) {
				writer.insert(sortItem.getKey(), sortItem.getValue());
				writer.next();
				sortItem = sorter.getNextItem();
			}

			// The writer is closed before its statistics are read into the definition.
			writer.close();
			idxDefinition.setIndexStatistics(writer.getStatistics());

			long end = System.nanoTime();
			// Elapsed nanoseconds are divided by 1,000,000, so 2,500,000,000 ns is reported as
			// 2500 ms.
			XTCdiagMgr.addMessage(26, -1, "Building cas index took " + ((end - start) / 1000000) + " ms");

			// The ID is set only after a complete load; if an exception escapes earlier, the
			// definition keeps its previous ID.
			idxDefinition.setID(indexID.value());
		} catch (IndexAccessException ex) {
			throw new XTCexception(ex);
		} finally {
			sorter.cleanSort();
		}
	}

	@Override
	public SingleIdxDefinition getDefinition() {
		return idxDefinition;
	}
}
