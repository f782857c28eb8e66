/*
 * A contract that packs a DeweyID and a PCR into one key, with a separate decoder for each part.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.nodeSvc.XTCdeweyID;

public interface PathEncoder {
	
	public byte[] encodeKey(XTCdeweyID deweyID, int pcrID);
	
	public XTCdeweyID decodeDeweyID(int docID, byte[] bytes);
	
	public int decodePCR(byte[] bytes);
	
}
