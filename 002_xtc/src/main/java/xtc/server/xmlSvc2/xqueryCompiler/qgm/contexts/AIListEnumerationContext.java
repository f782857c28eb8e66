package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.List;
import java.util.Map;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.autoIndex.AutoIndexPath;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Candidate context that never collects element index paths.
 */
public class AIListEnumerationContext extends AIFullCandidate {
	public AIListEnumerationContext(XTCxqueryContext context) {
		super(context);
	}
	
	/**
	 * Element index paths are not collected, so this list is made up of content indexes and structural indexes
	 */
	@Override
	public void addCandidateIndex(AutoIndexPath path) throws XTCexception {
		if (path.getType() != IndexBuilder.TYPE.ELEMENT) {
			super.addCandidateIndex(path);
		}
	}

	/**
	 * If the path of the following list entry starts with the path of an entry, the shorter path is removed.
	 */
	public void filterCandidateIndexList() {
		Map<Locator, List<AutoIndexPath>> candidateIndex = getCandidateIndexes();

		for (Locator locator : candidateIndex.keySet()) {
			List<AutoIndexPath> autoIndexPathList = candidateIndex.get(locator);
			for (int i = 0; i < autoIndexPathList.size() - 1; i++) {
				AutoIndexPath autoIndexPathA = autoIndexPathList.get(i);
				AutoIndexPath autoIndexPathB = autoIndexPathList.get(i + 1);

				if (autoIndexPathB.getPathExpr().toString().startsWith(autoIndexPathA.getPathExpr().toString())) {
					autoIndexPathList.remove(i);
					// The index steps back so the new entry now at i is compared with its next
					// neighbour; at i = 0 it becomes -1 and the loop raises it back to 0.
					i--;
				}
			}
		}
	}
}
