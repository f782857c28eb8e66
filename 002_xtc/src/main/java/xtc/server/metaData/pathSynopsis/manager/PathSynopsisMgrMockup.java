/*
 * Accepts path synopsis nodes without storing them anywhere. Its only effect is raising the
 * synopsis's maximum stored PCR to the PCR of each node added.
 */
package xtc.server.metaData.pathSynopsis.manager;

import xtc.server.XTCexception;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

// Dummy implementation only acceping insertion requests without appending
// nodes to the PathSynopsisCtrl instance.
public class PathSynopsisMgrMockup extends AbstractPathSynopsisMgr {

	public PathSynopsisMgrMockup(BufferManager bufferMgr,
			DictionaryMgr dictionary) {
		super(bufferMgr, dictionary);
	}

	@Override
	protected void addNodeToTaList(XTCtransaction trInfo, PathSynopsis ps,
			PathSynopsisNode node) throws XTCexception {
		// Locking the synopsis makes the read and the write one step, so two callers of this
		// method cannot interleave and leave a lower PCR stored.
		synchronized (ps) {
			// For example, with a maximum of 7, a node with PCR 9 sets it to 9, PCR 7 rewrites 7,
			// and PCR 5 leaves it at 7.
			if (node.getPCR() >= ps.getMaxStoredPCR())
				ps.setMaxStoredPCR(node.getPCR());
		}
	}
}
