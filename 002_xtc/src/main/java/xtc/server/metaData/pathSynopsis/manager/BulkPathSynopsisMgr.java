package xtc.server.metaData.pathSynopsis.manager;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

/**
 * Path synopsis manager used while a document or subtree is parsed: works on the path synopsis
 * object of the spawning manager and writes each new node through to storage.
 */
public class BulkPathSynopsisMgr extends AbstractPathSynopsisMgr {

	public BulkPathSynopsisMgr(BufferManager bufferManager, DictionaryMgr dictionaryMgr, PathSynopsis pathSynopsis,
			XTCtransaction ta, Locator locator) throws XTCexception {
		super(bufferManager, dictionaryMgr);
		// The shared synopsis is registered under the document's locator ID, so lookups use the
		// spawning manager's object instead of loading a copy.
		synopses.put(locator.getID(), pathSynopsis);
	}

	@Override
	protected void addNodeToTaList(XTCtransaction ta, PathSynopsis pathSynopsis, PathSynopsisNode node)
			throws XTCexception {
		// Each new node is written to storage at once rather than kept for the transaction.
		psc.appendNode(ta, pathSynopsis, node);
	}
}
