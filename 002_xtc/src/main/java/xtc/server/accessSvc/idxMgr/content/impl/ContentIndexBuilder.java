/*
 * Collects index entries from a stream of document events and bulk-loads them into the given
 * index. startElement, attribute and characters are called in document order. attribute and
 * characters turn qualifying content into a key plus a DeweyID value and hand it to an external
 * ascending sorter. startElement tracks the current element path to find the vocabulary IDs of
 * leaf elements. finalizeIndexBuilder must come last: it drains the sorter into a newly created
 * index, then records the root page, the statistics and, for element-content indexes, the leaf
 * vocabulary IDs in the definition.
 */
package xtc.server.accessSvc.idxMgr.content.impl;

import java.util.HashSet;
import java.util.Stack;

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
import xtc.server.util.XTCdiagMgr;

public class ContentIndexBuilder implements IndexBuilder {

	private final XTCtransaction transaction;
	private final Index index;
	private final int containerNo;
	private final SingleIdxDefinition idxDefinition;
	private final ContentEncoder encoder;
	private final XTCsort sorter;
	/**
	 * Vocabulary IDs of elements that have had no child element yet. The set is keyed by
	 * vocabulary ID, not by node, so one child removes the ID for every element that shares it.
	 */
	private HashSet<Integer> leafVocIDs;
	/**
	 * Path of DeweyIDs from the document root to the most recent element; pathVocIDs is its
	 * parallel stack of vocabulary IDs, and both are pushed and popped together.
	 */
	private Stack<XTCdeweyID> pathIDs;
	private Stack<Integer> pathVocIDs;

	String result = "create content index";

	public ContentIndexBuilder(XTCtransaction xtcTransaction, Index index,
			int containerNo, SingleIdxDefinition idxDefinition) {
		this.transaction = xtcTransaction;
		this.index = index;
		this.containerNo = containerNo;

		this.idxDefinition = idxDefinition;
		this.encoder = new DefaultContentEncoder(idxDefinition.getKeyType());
		// External ascending sort over the encoder's key type and DeweyID values, so
		// finalizeIndexBuilder receives entries in key order for loading.
		this.sorter = new XTCsortMerge03();
		this.sorter.SortInitialize(xtcTransaction,
				XTCsort.SortType.External, encoder.getKeyType(),
				encoder.getValueType(), 5000000, XTCsort.SortDirection.ASC);

		this.leafVocIDs = new HashSet<Integer>();
		this.pathIDs = new Stack<XTCdeweyID>();
		this.pathVocIDs = new Stack<Integer>();
	}

	public void attribute(int vocID, XTCdeweyID deweyID, String content)
			throws XTCexception {
		byte[] key = null;
		// create key in Type of keyType
		FieldType keyType = idxDefinition.getKeyType();
		try {
			// Element-content indexes always use string keys, whatever key type is configured, and
			// so does a definition without a key type.
			if (keyType == null || idxDefinition.isElementContent()) {
				key = encoder.encodeKey(content);
			} else {
				// A key type outside these four cases leaves key null.
				switch (keyType) {
					case INTEGER:
						key = encoder.encodeKey(Integer.parseInt(content));
						break;
					case DOUBLE:
						key = encoder.encodeKey(Double.parseDouble(content));
						break;
					case LONG:
						key = encoder.encodeKey(Long.parseLong(content));
						break;
					case STRING:
						key = encoder.encodeKey(content);
						break;
				}
			}
		} catch (NumberFormatException e) {
			throw new XTCexception("A content index of type " + keyType +
					" cannot be created for mixed-type contents!");
		}

		// Only attribute-content indexes store attribute entries, and empty values are skipped.
		if (idxDefinition.isAttributeContent())
			if (content.length() > 0)
		sorter.addItem(new XTCsortItem(key,
				encoder.encodeValue(deweyID)));
	}

	public void characters(String content, XTCdeweyID deweyID)
			throws XTCexception {
		byte[] key = null;
		FieldType keyType = idxDefinition.getKeyType();
		// create key in Type of keyType
		if (keyType == FieldType.STRING) {
			key = encoder.encodeKey(content);
		}
		// For all-content or element-content indexes, a non-STRING key type fails on the first
		// text event instead of skipping it.
		if (idxDefinition.isAllContent() || idxDefinition.isElementContent()) {
			if (keyType == FieldType.STRING) {
				sorter.addItem(new XTCsortItem(key,
						encoder.encodeValue(deweyID)));
			} else {
				throw new XTCexception("A content index of type " + keyType +
						" cannot handle element content!");
			}
		}
	}

	/**
	 * Leaving an element needs no work here: startElement detects it when the next element is not
	 * a child of the path's top.
	 */
	public void endElement() throws XTCexception {
	}

	public void finalizeIndexBuilder() throws XTCexception {
		try {
			long beginTime = 0;
			long endTime = 0;
			long duration = 0;
			beginTime = System.nanoTime();
			// Sorting must finish before getNextItem can yield items.
			sorter.finalizeSort();
			// Creates a new index with the encoder's key type and DeweyID values; the returned
			// root page identifies the index from then on.
			PageID rootID = index.createIndex(transaction, containerNo,
					encoder.getKeyType(), encoder.getValueType(), false, true);
			// The cursor is opened at the first position in LOAD mode, and each insert is followed
			// by next so that the next sorted item goes after it.
			IndexIterator cursor = index.open(transaction, rootID,
					SearchMode.FIRST, null, null, OpenMode.LOAD);
			cursor.triggerStatistics();
			XTCsortItem item = sorter.getNextItem();
			while (item != null) {
				cursor.insert(item.getKey(), item.getValue());
				cursor.next();
				item = sorter.getNextItem();
			}
			cursor.close();
			// Statistics are read after close and stored with the definition.
			idxDefinition.setIndexStatistics(cursor.getStatistics());
			endTime = System.nanoTime();
			duration = (endTime - beginTime);
			// Duration is measured in nanoseconds, so dividing by 1000000 gives milliseconds, e.g.
			// 2500000000 ns logs 2500 ms.
			XTCdiagMgr.addMessage(26, -1,
					"Building content index took " + duration / 1000000 + " ms");

			// store root id of index
			idxDefinition.setID(rootID.value());

			if (idxDefinition.isElementContent()) {
				// get keys to identify leaf nodes in the XML tree
				idxDefinition.setLeafVocIDs(leafVocIDs);
			}

		} catch (IndexAccessException e1) {
			throw new XTCexception(e1);
		} finally {
			// Releases sort resources on success and on failure alike.
			sorter.cleanSort();
		}
	}

	public SingleIdxDefinition getDefinition() {
		return idxDefinition;
	}

	public void startElement(int vocID, XTCdeweyID deweyID)
			throws XTCexception {
		// The first element of the document becomes the root of the path and a leaf candidate.
		if (pathIDs.isEmpty()) { // start of document
			pathIDs.push(deweyID);
			pathVocIDs.push(vocID);
			leafVocIDs.add(vocID);
		} else {
			if (deweyID.isChildOf(pathIDs.peek())) { // increasing path
				leafVocIDs.remove(pathVocIDs.peek()); // no longer a leaf
				// add new leaf
				pathIDs.push(deweyID);
				pathVocIDs.push(vocID);
				leafVocIDs.add(vocID);
			} else { // decreasing path
				// remove last path leaf
				while (!deweyID.isChildOf(pathIDs.peek())) {
					pathIDs.pop();
					pathVocIDs.pop();
				}
				// add new leaf
				pathIDs.push(deweyID);
				pathVocIDs.push(vocID);
				leafVocIDs.add(vocID);
			}
		}
	}

}
