/*
 * Puts the node's PCR, as an integer, in the key and the full DeweyID bytes in the value, so
 * entries are keyed by PCR. Decoding reverses this: it builds the ID from the value bytes, then
 * sets the PCR read from the key.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.XTCcalc;

public class PCRClusteringEncoder implements NodeReferenceEncoder {

	/**
	 * The order of the arguments matters here: keyBytes hold the PCR and valueBytes hold the ID,
	 * the reverse of SplidClusteringEncoder.
	 */
	public XTCdeweyID decodeDeweyID(int docID, byte[] keyBytes, byte[] valueBytes) {
		XTCdeweyID result = new XTCdeweyID(docID, valueBytes);
		result.setPCR(XTCcalc.getInt(keyBytes));
		return result;
	}

	public byte[] encodeKey(XTCdeweyID deweyID) {
		return XTCcalc.getBytes(deweyID.getPCR());
	}

	public byte[] encodeValue(XTCdeweyID deweyID) {
		return deweyID.toBytes();
	}

	public FieldType getKeyType() {
		return FieldType.INTEGER;
	}

	public FieldType getValueType() {
		return FieldType.DEWEYID;
	}

	/**
	 * True here, unlike SplidClusteringEncoder, which returns false.
	 */
	public boolean sortRequired() {
		return true;
	}

}
