/*
 * Turns a stored index record back into an XTCnode: a vocID of -1 marks text, otherwise the
 * DeweyID decides between attribute and element, and the name comes from the dictionary manager.
 */
package xtc.server.accessSvc.full;

import xtc.server.XTCexception;
import xtc.server.accessSvc.record.NodeBuilder;
import xtc.server.metaData.Locator;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

public class FullNodeBuilder extends FullRecordAccess implements NodeBuilder {

	private DictionaryMgr dictionaryMgr;
	
	@Override
	public XTCnode buildRecord(XTCtransaction ctransaction, Locator locator, XTCdeweyID deweyID,
			byte[] record) throws XTCexception {
		
		// node kind: 0 = element, 1 = attribute, 2 = text
		int kindOfNode = XTCnode.NODETYPE_TEXT;
		int vocID = super.getVocID(record);
		String name = "";
		String value = "";
		
		if (vocID != -1) {
			kindOfNode = deweyID.isAttribute() ? XTCnode.NODETYPE_ATTRIBUTE : XTCnode.NODETYPE_ELEMENT;
			// The dictionary manager must have been set through setDictionaryMgr before any
			// non-text record is built.
			name = this.getDictionaryMgr().resolveVocabularyName(ctransaction, vocID);
		}
		
		// Element records hold no value bytes, so only attributes and text decode a value; for
		// elements it stays the empty string.
		if (kindOfNode != XTCnode.NODETYPE_ELEMENT) {
			value = super.getValue(record, locator.getTextCompressor());
		}
		
		return new XTCnode(deweyID, locator, (byte) kindOfNode, name, value, vocID);
	}

	public void setDictionaryMgr(DictionaryMgr dictionaryMgr) {
		this.dictionaryMgr = dictionaryMgr;
	}

	public DictionaryMgr getDictionaryMgr() {
		return this.dictionaryMgr;
	}
}
