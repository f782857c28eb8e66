/*
 * A contract that turns a vocabulary ID into key bytes, and a page ID plus a clustering mode into
 * value bytes. The decode methods read those same bytes back, and the type getters report their
 * field types.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.propCtrl.buffer.PageID;

public interface NameDirectoryEncoder {

	public byte[] encodeKey(int vocID);
	
	public byte[] encodeValue(PageID pageID, IndexBuilder.Clustering clustering);

	public int decodeVocID(byte[] bytes);
	
	public PageID decodePageID(byte[] bytes);
	
	public IndexBuilder.Clustering decodeClustering(byte[] bytes);
	
	public FieldType getKeyType();
	
	public FieldType getValueType();
	
	public boolean sortRequired();

}
