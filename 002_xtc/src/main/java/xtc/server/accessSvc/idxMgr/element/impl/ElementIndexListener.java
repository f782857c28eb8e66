/*
 * Keeps an element index current during updates: in INSERT mode, each inserted element of a
 * covered vocID is added to that vocID's node reference index. The directory root comes from the
 * definition's ID. If the vocID has no directory entry yet, a node reference index is created in
 * the directory's container, with the clustering the builder would have chosen, and registered in
 * the directory before the node is inserted. Text, attributes, begin and end do nothing.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Adds inserted elements of the indexed vocIDs to the element index; a missing node reference
 * index is created with its directory entry. Other modes are not handled (as in the path index).
 */
public class ElementIndexListener implements SubtreeListener {

	private final Index index;
	private final SingleIdxDefinition indexDef;
	private final ListenMode mode;
	private final PageID directoryID;
	private final NameDirectoryEncoder directoryEncoder = new NameDirectoyEncoderImpl();

	public ElementIndexListener(Index index, SingleIdxDefinition indexDef, ListenMode mode) {
		this.index = index;
		this.indexDef = indexDef;
		this.mode = mode;
		// Read once at construction, so the definition must already carry the directory root that
		// ElementIndexBuilder set.
		this.directoryID = new PageID(indexDef.getIDasInt());
	}

	@Override
	public void processElement(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID, String name)
			throws XTCexception {
		switch (mode) {
		case INSERT:
			insertElement(ta, deweyID, vocabularyID);
			break;
		default:
			// other modes are not handled
		}
	}

	private void insertElement(XTCtransaction ta, XTCdeweyID deweyID, int vocID) throws XTCexception {
		// This is the same coverage test the builder applies, so bulk build and later inserts
		// index the same vocIDs.
		if (!indexDef.elementIndexContainsVocID(vocID)) {
			return;
		}

		try {
			byte[] key = directoryEncoder.encodeKey(vocID);
			byte[] entry = index.read(ta, directoryID, key);
			PageID subIndexID;
			NodeReferenceEncoder encoder;

			// No entry means this is the vocID's first indexed node. The new sub-index is placed
			// in the directory's container and is keyed the way the builder would key it.
			if (entry == null) {
				IndexBuilder.Clustering clustering = ElementIndexBuilder.getClustering(indexDef, vocID);
				encoder = EncoderHelper.getEncoder(clustering);
				subIndexID = index.createIndex(ta, directoryID.getContainerNo(), encoder.getKeyType(), encoder
						.getValueType(), encoder.getKeyType() == FieldType.DEWEYID, true);
				// The clustering is stored with the root, so later reads and inserts pick the same
				// encoder even if the definition changes.
				index.insert(ta, directoryID, key, directoryEncoder.encodeValue(subIndexID, clustering));
			} else {
				subIndexID = directoryEncoder.decodePageID(entry);
				// The encoder follows the stored clustering, not the definition's current one.
				encoder = EncoderHelper.getEncoder(directoryEncoder.decodeClustering(entry));
			}

			index.insert(ta, subIndexID, encoder.encodeKey(deweyID), encoder.encodeValue(deweyID));
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public void processText(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, String text)
			throws XTCexception {
		// nothing to do
	}

	@Override
	public void processAttribute(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID,
			String attributeName, String attributeValue) throws XTCexception {
		// nothing to do
	}

	@Override
	public void begin(XTCtransaction ta) throws XTCexception {
		// nothing to do
	}

	@Override
	public void end(XTCtransaction ta) throws XTCexception {
		// nothing to do
	}
}
