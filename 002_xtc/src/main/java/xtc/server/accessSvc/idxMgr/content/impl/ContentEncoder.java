/*
 * Contract for turning content-index keys (string, int, long or double) and DeweyID values into
 * bytes and back; decoding a DeweyID needs the document ID supplied, and both field types are
 * reported for index creation.
 */
package xtc.server.accessSvc.idxMgr.content.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;

public interface ContentEncoder {
	public byte[] encodeKey (String key);
	public byte[] encodeKey (int key);
	public byte[] encodeKey (long key);
	public byte[] encodeKey (double key);
	public byte[] encodeValue(XTCdeweyID entry);
	public String decodeContent(byte[] bytes);
	public int decodeIntContent(byte[] bytes);
	public long decodeLongContent(byte[] bytes);
	public double decodeDoubleContent(byte[] bytes);
	public XTCdeweyID decodeDeweyID(int docID, byte[] bytes);
	public FieldType getValueType();
	public FieldType getKeyType();
}
