/*
 * A contract for splitting a node's DeweyID into key and value bytes and rebuilding it; decoding
 * receives the document ID and both arrays, because the ID and its PCR may sit on either side.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;

public interface NodeReferenceEncoder {

	public byte[] encodeKey(XTCdeweyID deweyID);
	
	public byte[] encodeValue(XTCdeweyID deweyID);
	
	public XTCdeweyID decodeDeweyID(int docID, byte[] keyBytes, byte[] valueBytes);

	public FieldType getKeyType();
	
	public FieldType getValueType();
	
	public boolean sortRequired();
}
