package xtc.server.accessSvc.idxMgr.idxBuilders;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;

/**
 * Receives the nodes of a document in document order and builds one index from them.
 */
public interface IndexBuilder {

	/** Kinds of index; the names are persisted. ATTRIBUTE is compared with by AIFullCandidate. */
	public enum TYPE {
		/**
		 * Add new kinds at the end and never rename one, since stored definitions refer to these
		 * names.
		 */
		ELEMENT, CAS, PATH, CONTENT, FLUX, DOCUMENT, PATHSYNOPSIS, COMPRESSIONDICTIONARY, STATISTICS, ATTRIBUTE
	}

	/** Key clustering; the names are persisted, SPLID is ordinal 0. */
	public enum Clustering {
		/**
		 * NameDirectoyEncoderImpl stores the ordinal in one signed byte, so never reorder these
		 * and keep at most 128 constants.
		 */
		SPLID, PCR
	}

	public void startElement(int vocID, XTCdeweyID deweyID) throws XTCexception;

	public void attribute(int vocID, XTCdeweyID deweyID, String value) throws XTCexception;

	public void characters(String value, XTCdeweyID deweyID) throws XTCexception;

	public void endElement() throws XTCexception;

	/**
	 * Called once after the last node; builders load their index here.
	 */
	public void finalizeIndexBuilder() throws XTCexception;

	public SingleIdxDefinition getDefinition();
}
