package xtc.server.metaData.pathSynopsis.manager;

import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.propCtrl.manager.BufferManager;

/**
 * The path synopsis manager of the node manager: writes each new node through to storage
 * (behaviour of {@link PathSynopsisMgr04}).
 */
@SuppressWarnings("deprecation")
public class PathSynopsisMgr05 extends PathSynopsisMgr04 {

	/**
	 * Adds no behaviour of its own; every method comes from PathSynopsisMgr04.
	 */
	public PathSynopsisMgr05(BufferManager bufferMgr, DictionaryMgr dictionary) {
		super(bufferMgr, dictionary);
	}
}
