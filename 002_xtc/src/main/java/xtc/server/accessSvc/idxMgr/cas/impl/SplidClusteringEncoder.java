/*
 * Stores CAS index entries so that the key holds only the encoded content and the value holds the
 * DeweyID bytes followed by a 4-byte PCR. The encodeKey overloads and encodeValue build the two
 * halves, and the decode methods read them back. Content is read from the key alone, while the
 * DeweyID and PCR come from the value alone.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.XTCcalc;

public class SplidClusteringEncoder implements CASEncoder {

	/**
	 * Only reported through getKeyType; the encode and decode methods pick their format from which
	 * overload is called, not from this field.
	 */
	private final FieldType keyType;

	public SplidClusteringEncoder(FieldType keyType) {
		this.keyType = keyType;
	}

	/**
	 * The key is ignored. For a 7-byte value, bytes 0..2 become the DeweyID and bytes 3..6 the
	 * PCR. A value shorter than 4 bytes gives a negative length and the array allocation throws.
	 */
	@Override
	public XTCdeweyID decodeDeweyID(int docId, byte[] key, byte[] value) {

		// the value holds the DeweyID bytes followed by a 4 byte PCR
		int deweyLen = value.length - 4;
		byte[] deweyBytes = new byte[deweyLen];

		System.arraycopy(value, 0, deweyBytes, 0, deweyLen);

		XTCdeweyID id = new XTCdeweyID(docId, deweyBytes);
		id.setPCR(this.decodePCR(key, value));
		return id;
	}

	/**
	 * Reads the same trailing four bytes that encodeValue appends, so the key is never consulted.
	 */
	@Override
	public int decodePCR(byte[] key, byte[] value) {
		return XTCcalc.getInt(value, value.length - 4, 4);
	}

	/**
	 * The caller must pick the decode method that matches the encodeKey overload used, because the
	 * key carries no type marker.
	 */
	@Override
	public String decodeContent(byte[] key, byte[] value) {
		return XTCcalc.getString(key);
	}

	@Override
	public int decodeIntContent(byte[] key, byte[] value) {
		return XTCcalc.getInt(key);
	}

	@Override
	public double decodeDoubleContent(byte[] key, byte[] value) {
		return XTCcalc.getDouble(key);
	}

	@Override
	public long decodeLongContent(byte[] key, byte[] value) {
		return XTCcalc.getLong(key);
	}

	/**
	 * deweyID and pcr are not written into any key, so equal contents give identical keys and the
	 * node is told apart only by the value.
	 */
	@Override
	public byte[] encodeKey(String value, XTCdeweyID deweyID, int pcr) {
		// string keys are truncated to 64 characters
		if (value.length() > 64) {
			value = value.substring(0, 64);
			return XTCcalc.getBytes(value);
		}
		return XTCcalc.getBytes(value);
	}

	@Override
	public byte[] encodeKey(int value, XTCdeweyID deweyID, int pcr) {
		return XTCcalc.getBytes(value);
	}

	@Override
	public byte[] encodeKey(long value, XTCdeweyID deweyID, int pcr) {
		return XTCcalc.getBytes(value);
	}

	@Override
	public byte[] encodeKey(double value, XTCdeweyID deweyID, int pcr) {
		return XTCcalc.getBytes(value);
	}

	@Override
	public byte[] encodeValue(String content, XTCdeweyID deweyId, int PCR) {

		// With a 5-byte DeweyID the array is 9 bytes and the PCR sits at offsets 5..8, which is
		// value.length - 4 as decodePCR expects.
		final byte[] pcrValue = XTCcalc.getBytes(4, PCR);

		final byte[] deweyID = deweyId.toBytes();
		final byte[] value = new byte[deweyID.length + 4];
		System.arraycopy(deweyID, 0, value, 0, deweyID.length);
		System.arraycopy(pcrValue, 0, value, deweyID.length,
				4);

		decodeDeweyID(deweyId.docID, null, value);
		return value;
	}

	public String valueToString(byte[] value) {

		// Uses document id 0 because the result only feeds the printed text.
		int pcn = this.decodePCR(null, value);
		XTCdeweyID id = this.decodeDeweyID(0, null, value);

		return String.format("%s(%s)", id, pcn);
	}

	@Override
	public FieldType getValueType() {
		return FieldType.CAS_SPLIDCLUSTERING;
	}

	@Override
	public FieldType getKeyType() {
		return this.keyType;
	}

}
