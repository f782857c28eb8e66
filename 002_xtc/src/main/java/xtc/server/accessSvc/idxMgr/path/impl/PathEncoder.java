/*
 * Converts a node's DeweyID plus PCR to and from an index key, and tells the builder which key and
 * value field types to use and whether keys need sorting first.
 */
package xtc.server.accessSvc.idxMgr.path.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;

public interface PathEncoder 
{
	public XTCdeweyID decodeDeweyID( int docID, byte[] key );
	
	public int decodePCR( byte[] key );
	
	public byte[] encodeKey( XTCdeweyID deweyID, int pcr );
	
	public FieldType getKeyType();
	
	public FieldType getValueType();
	
	public boolean sortRequired();
}
