/*
 * Encodes CAS entries with the content alone as the key and, as the value, a 4-byte PCR followed
 * by the DeweyID bytes; the decode methods read those same positions back. Entries with equal
 * content therefore get equal keys and differ only in their values.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.XTCcalc;

public class PCRClusteringEncoder implements CASEncoder {
	private final FieldType keyType;

	public PCRClusteringEncoder(FieldType type) {
		this.keyType=type;
	}

	@Override
	public XTCdeweyID decodeDeweyID(final int docID, final byte[] key,
			final byte[] value) {
		// Skips the 4 PCR bytes, so a 10-byte value yields a 6-byte DeweyID; the PCR is then set
		// on the ID from the same value.
		byte[] valueSub = new byte[value.length-4];
		System.arraycopy(value, 4, valueSub, 0, valueSub.length);
		XTCdeweyID deweyID= new XTCdeweyID(docID, valueSub);
		deweyID.setPCR(decodePCR(key, value));
		return deweyID;
	}

	@Override
	public int decodePCR(final byte[] key,final  byte[] value) {
		return XTCcalc.getInt(value, 0, 4);
	}

	@Override
	public String decodeContent(byte[] key, byte[] value) {
		return XTCcalc.getString(key);
	}
	
	@Override
	public int decodeIntContent(byte[] key, byte[] value) {
		return XTCcalc.getInt(key);
	}
	
	@Override
	public long decodeLongContent(byte[] key, byte[] value) {
		return XTCcalc.getLong(key);
	}
	@Override
	public double decodeDoubleContent(byte[] key, byte[] value) {
		return XTCcalc.getDouble(key);
	}

	@Override
	public byte[] encodeKey(String key, XTCdeweyID id, int pcr) {
		// Longer strings are cut to their first 64 characters, so decodeContent returns that
		// prefix, and contents sharing it produce the same key.
		if(key.length()>64) {
			return XTCcalc.getBytes(key.substring(0,64));
		}
		return XTCcalc.getBytes(key);
	}
	
	@Override
	public byte[] encodeKey(final int key, final XTCdeweyID id, final int pcr) {
		return XTCcalc.getBytes(key);
	}
	
	@Override
	public byte[] encodeKey(final double key, final XTCdeweyID id, final int pcr) {
		return XTCcalc.getBytes(key);
	}
	
	@Override
	public byte[] encodeKey(final long key, final  XTCdeweyID id, final int pcr) {
		return XTCcalc.getBytes(key);
	}

	@Override
	public byte[] encodeValue(String key, XTCdeweyID id, int pcr) {
		byte[] bPCR = XTCcalc.getBytes(4, pcr);
		byte[] bDID = id.toBytes();
		// Layout: bytes 0 to 3 hold the PCR and the DeweyID bytes start at offset 4, matching
		// decodePCR and decodeDeweyID.
		byte[] value = new byte[4+bDID.length];
		System.arraycopy(bPCR, 0, value, 0, bPCR.length);
		System.arraycopy(bDID, 0, value, 4, bDID.length);
		return value;
	}

	public String valueToString(final byte[] value) {
		// A null key works here because both decoders read only the value; docID 0 is used because
		// only the printed form is needed.
		int pcr = decodePCR(null, value);
		XTCdeweyID id = decodeDeweyID(0, null, value);
		return String.format("%s(%s)", id, pcr);
	}

	@Override
	public FieldType getValueType() {
		return FieldType.CAS_PCRCLUSTERING;
	}

	@Override
	public FieldType getKeyType() {
		return this.keyType;
	}

}
