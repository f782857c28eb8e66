/*
 * The mirror of PCRClusteringEncoder: the DeweyID bytes form the key and the PCR integer forms the
 * value. Decoding builds the ID from the key bytes and then sets the PCR read from the value
 * bytes.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.XTCcalc;

public class SplidClusteringEncoder implements NodeReferenceEncoder {

	/**
	 * The document ID is not in either byte array, so the caller must supply it to rebuild a
	 * complete DeweyID.
	 */
	public XTCdeweyID decodeDeweyID(int docID, byte[] keyBytes, byte[] valueBytes) {
		XTCdeweyID result = new XTCdeweyID(docID, keyBytes);
		result.setPCR(XTCcalc.getInt(valueBytes));
		return result;
	}

	public byte[] encodeKey(XTCdeweyID deweyID) {
		return deweyID.toBytes();
	}

	public byte[] encodeValue(XTCdeweyID deweyID) {
		return XTCcalc.getBytes(deweyID.getPCR());
	}

	public FieldType getKeyType() {
		return FieldType.DEWEYID;
	}

	public FieldType getValueType() {
		return FieldType.INTEGER;
	}

	/**
	 * False here, whereas PCRClusteringEncoder returns true.
	 */
	public boolean sortRequired() {
		return false;
	}

}
