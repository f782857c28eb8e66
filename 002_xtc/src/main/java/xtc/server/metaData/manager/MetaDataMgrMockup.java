package xtc.server.metaData.manager;

import xtc.server.XTCexception;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;

/**
 * Meta data manager for tests of the storage layer: starts only the catalog and the vocabulary,
 * no master document.
 */
public class MetaDataMgrMockup extends MetaDataMgr01 {

	public MetaDataMgrMockup(XTCtaMgr taMgr, BufferManager bufferManager) {
		super(taMgr, bufferManager);
	}

	/**
	 * Starts the catalog and creates the vocabulary, or loads it if the catalog names one.
	 */
	@Override
	public void start(XTCtransaction transaction) throws XTCexception {
		catalogMgr.start(transaction);
		// -1 means the catalog names no vocabulary yet; the new one's number is stored so the next
		// start loads it instead.
		if (catalogMgr.getVocIdxNo() == -1) {
			catalogMgr.setVocIdxNo(transaction, dictionary.createVocabulary(transaction));
		} else {
			dictionary.loadVocabulary(transaction, catalogMgr.getVocIdxNo());
		}
	}
}
