/*
 * Encodes name directory entries and reads them back. The key is the vocID as XTCcalc bytes; the
 * value is one clustering-ordinal byte followed by the root page number of the vocID's node
 * reference index.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.XTCcalc;

/**
 * Name directory entries: key = vocID, value = one clustering byte (the ordinal, SPLID = 0)
 * followed by the root page of the vocID's node reference index.
 */
public class NameDirectoyEncoderImpl implements NameDirectoryEncoder {

	public byte[] encodeKey(int vocID) {
		return XTCcalc.getBytes(vocID);
	}

	public byte[] encodeValue(PageID pageID, IndexBuilder.Clustering clustering) {
		byte[] page = XTCcalc.getBytes(pageID.value());
		byte[] value = new byte[1 + page.length];
		// The ordinal fits in one byte (SPLID 0, PCR 1). decodeClustering indexes values() with
		// it, so reordering the enum changes the meaning of stored entries.
		value[0] = (byte) clustering.ordinal();
		System.arraycopy(page, 0, value, 1, page.length);
		return value;
	}

	public int decodeVocID(byte[] bytes) {
		return XTCcalc.getInt(bytes);
	}

	public PageID decodePageID(byte[] bytes) {
		// Skips the clustering byte: the page number starts at offset 1 and spans the remaining
		// bytes.
		return new PageID(XTCcalc.getInt(bytes, 1, bytes.length - 1));
	}

	public IndexBuilder.Clustering decodeClustering(byte[] bytes) {
		return IndexBuilder.Clustering.values()[bytes[0]];
	}

	public FieldType getKeyType() {
		return FieldType.INTEGER;
	}

	public FieldType getValueType() {
		return FieldType.ELEMENT_NAMEDIRECTORY;
	}

	public boolean sortRequired() {
		return false;
	}

	public String valueToString(byte[] bytes) {
		return String.format("%s@%s", decodePageID(bytes), decodeClustering(bytes));
	}
}
