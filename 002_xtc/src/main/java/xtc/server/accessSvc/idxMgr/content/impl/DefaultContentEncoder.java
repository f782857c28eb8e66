/*
 * Default byte codec for content indexes: keys and values are converted through XTCcalc, and
 * values are the DeweyID's own bytes. The key type, STRING unless given, is only reported by
 * getKeyType; every encodeKey overload ignores it.
 */
package xtc.server.accessSvc.idxMgr.content.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.XTCcalc;

public class DefaultContentEncoder implements ContentEncoder {

	private FieldType keyType;
	
	public DefaultContentEncoder() {
		keyType = FieldType.STRING;
	}

	public DefaultContentEncoder(FieldType keyType) {
		this.keyType = keyType;
	}

	public String decodeContent(byte[] bytes) {
		return XTCcalc.getString(bytes);
	}
	
	public int decodeIntContent(byte[] bytes) {
		return XTCcalc.getInt(bytes);
	}

	public long decodeLongContent(byte[] bytes) {
		return XTCcalc.getLong(bytes);
	}

	public double decodeDoubleContent(byte[] bytes) {
		return XTCcalc.getDouble(bytes);
	}

	public XTCdeweyID decodeDeweyID(int docID, byte[] bytes) {
		return new XTCdeweyID(docID, bytes);
	}

	public byte[] encodeKey(String key) {
		// String keys keep at most their first 64 characters, so a 100-character value and another
		// value sharing its first 64 characters get the same key.
		if (key.length() > 64) {
			return XTCcalc.getBytes(key.substring(0, 64));
		}
		return XTCcalc.getBytes(key);
	}

	public byte[] encodeKey(int key) {
		return XTCcalc.getBytes(key);
	}

	public byte[] encodeKey(long key) {
		return XTCcalc.getBytes(key);
	}

	public byte[] encodeKey(double key) {
		return XTCcalc.getBytes(key);
	}

	public byte[] encodeValue(XTCdeweyID entry) {
		return entry.toBytes();
	}

	public FieldType getValueType() {
		// Values are always DeweyIDs, whatever the key type.
		return FieldType.DEWEYID;
	}

	public FieldType getKeyType() {
		return keyType ;
	}

}
