/*
 * Supplies the addNodeToTaList hook that AbstractPathSynopsisMgr requires by passing the
 * transaction, synopsis and node unchanged to the inherited psc's appendNode; construction and
 * every other behaviour come from the base class.
 */
package xtc.server.metaData.pathSynopsis.manager;

import xtc.server.XTCexception;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

@Deprecated
public class PathSynopsisMgr04 extends AbstractPathSynopsisMgr {

	public PathSynopsisMgr04(BufferManager bufferMgr, DictionaryMgr dictionary) {
		super(bufferMgr, dictionary);
	}

	@Override
	protected void addNodeToTaList(XTCtransaction trInfo, PathSynopsis syn,
			PathSynopsisNode node) throws XTCexception {
		psc.appendNode(trInfo, syn, node);
	}

}
