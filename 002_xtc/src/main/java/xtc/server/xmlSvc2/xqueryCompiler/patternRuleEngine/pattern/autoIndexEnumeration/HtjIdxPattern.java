/*
 * Suggests indexes for hash-join style select operators. The matcher is set up by SelectIdxPattern
 * under the operator name "QgmHtjOp". Transform walks the operator's tuple variables and wraps
 * each running path found under a variable's id as the child of a new path. Each such path is
 * added as a candidate index.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.autoIndex.AutoIndexPath;
import xtc.server.autoIndex.AutoIndexRunningPath;
import xtc.server.autoIndex.AutoIndexRunningPathManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;

public class HtjIdxPattern extends SelectIdxPattern implements Pattern {

	public HtjIdxPattern(AutoIndexEnumerationContext context) {
		super("QgmHtjOp", context);
	}

	/** Propose indexes for the running paths of the tuple variables */
	@Override
	public void transform(Match match) throws XTCexception {
		// The hit is cast to QgmSelectOp, so the matched operator must be of that type.
		QgmSelectOp hitMatchable = (QgmSelectOp) match.getMatchNode().getHit().getHitMatchable();
		ArrayList<QgmTupleVariable> tupleStreams = hitMatchable.getTupleVariables();
		AutoIndexRunningPathManager runningPath = context.getRunningPath();

		for (int i = 0; i < tupleStreams.size(); i++) {

			// Tuple variables with no running path under their id give null and are skipped.
			AutoIndexRunningPath temp = runningPath.pollByConsumerID(tupleStreams.get(i).getId());
			if (temp != null) {
				IndexBuilder.TYPE type = temp.getPath().getType();
				// The wrapper shares the recorded path's type and locator, with the recorded path
				// nested as its first child.
				AutoIndexPath path = new AutoIndexPath(type, temp.getPath().getLocator());
				path.addFirstChild(temp.getPath());
				context.addCandidateIndex(path);
			}
		}
	}
}
