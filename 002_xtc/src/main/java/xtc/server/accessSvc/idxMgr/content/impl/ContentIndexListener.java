/*
 * Keeps a content index current while nodes are inserted. Attribute values, and texts for
 * string-keyed definitions, are encoded as keys and stored with the node's DeweyID as value. Each
 * entry goes straight into the index named by the definition's ID. Elements, begin and end do
 * nothing, and every mode other than INSERT is ignored.
 */
package xtc.server.accessSvc.idxMgr.content.impl;

import xtc.server.XTCexception;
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
 * Inserts entries for inserted attribute values and texts into a content index, by the rules of
 * ContentIndexBuilder. Only INSERT mode is handled.
 */
public class ContentIndexListener implements SubtreeListener {

	private final Index index;
	private final SingleIdxDefinition indexDef;
	private final ListenMode mode;
	private final ContentEncoder encoder;
	private final PageID indexNo;

	public ContentIndexListener(Index index, SingleIdxDefinition indexDef, ListenMode mode) {
		this.index = index;
		this.indexDef = indexDef;
		this.mode = mode;
		this.encoder = new DefaultContentEncoder(indexDef.getKeyType());
		// The index ID is read once here, so the definition must already hold its ID when the
		// listener is created.
		this.indexNo = new PageID(indexDef.getIDasInt());
	}

	@Override
	public void processAttribute(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID,
			String attributeName, String attributeValue) throws XTCexception {
		// Empty attribute values get no entry, and attributes are skipped unless the definition
		// covers attribute content.
		if (mode != ListenMode.INSERT || !indexDef.isAttributeContent() || attributeValue.length() == 0) {
			return;
		}

		byte[] key;
		FieldType keyType = indexDef.getKeyType();
		try {
			// With no key type, or when element content is also covered, the value is stored as a
			// string key.
			if (keyType == null || indexDef.isElementContent()) {
				key = encoder.encodeKey(attributeValue);
			} else {
				switch (keyType) {
				case INTEGER:
					key = encoder.encodeKey(Integer.parseInt(attributeValue));
					break;
				case DOUBLE:
					key = encoder.encodeKey(Double.parseDouble(attributeValue));
					break;
				case LONG:
					key = encoder.encodeKey(Long.parseLong(attributeValue));
					break;
				default:
					key = encoder.encodeKey(attributeValue);
				}
			}
		} catch (NumberFormatException e) {
			// A value such as "abc" under an INTEGER key type aborts the insertion with this
			// error.
			throw new XTCexception("A content index of type " + keyType + " cannot index the value "
					+ attributeValue + "!");
		}

		insert(ta, key, deweyID);
	}

	@Override
	public void processText(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, String text)
			throws XTCexception {
		// Texts are indexed only when the key type is exactly STRING; a null or numeric key type
		// leaves texts out.
		if (mode == ListenMode.INSERT && (indexDef.isAllContent() || indexDef.isElementContent())
				&& indexDef.getKeyType() == FieldType.STRING) {
			insert(ta, encoder.encodeKey(text), deweyID);
		}
	}

	private void insert(XTCtransaction ta, byte[] key, XTCdeweyID deweyID) throws XTCexception {
		try {
			index.insert(ta, indexNo, key, encoder.encodeValue(deweyID));
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public void processElement(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID,
			String name) throws XTCexception {
		// elements have no content of their own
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
