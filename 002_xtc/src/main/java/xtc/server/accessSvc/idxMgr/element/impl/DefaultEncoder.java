/*
 * Maps an element node to an index entry whose key is the DeweyID's byte form and whose value is
 * empty, and rebuilds the DeweyID from the key alone.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;

/**
 * Node references without clustering: the DeweyID is the key, the value is empty.
 */
public class DefaultEncoder implements NodeReferenceEncoder {

	private static final byte[] EMPTY = new byte[0];

	public XTCdeweyID decodeDeweyID(int docID, byte[] keyBytes, byte[] valueBytes) {
		// valueBytes is ignored, and the document ID is not part of the key, so it must come from
		// the caller.
		return new XTCdeweyID(docID, keyBytes);
	}

	public byte[] encodeKey(XTCdeweyID deweyID) {
		return deweyID.toBytes();
	}

	public byte[] encodeValue(XTCdeweyID deweyID) {
		return EMPTY;
	}

	public FieldType getKeyType() {
		return FieldType.DEWEYID;
	}

	public FieldType getValueType() {
		return FieldType.NULL;
	}

	/**
	 * Returning false makes ElementIndexBuilder use XTCsortNoSort rather than the external merge
	 * sort for this encoder.
	 */
	public boolean sortRequired() {
		return false;
	}
}
