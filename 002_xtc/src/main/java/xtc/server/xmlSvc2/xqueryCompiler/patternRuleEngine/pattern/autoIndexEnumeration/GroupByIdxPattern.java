/*
 * Suggests indexes for group-by operators that carry tuple variables. The matcher accepts a
 * QgmGroupByOp only if it has at least one tuple variable. Transform then looks up, for each tuple
 * variable, the running path stored under its id in the context's manager. Each one found is
 * wrapped in a new path and added as a candidate index.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.autoIndex.AutoIndexPath;
import xtc.server.autoIndex.AutoIndexRunningPath;
import xtc.server.autoIndex.AutoIndexRunningPathManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;

public class GroupByIdxPattern extends AbstractPattern implements Pattern {

	/** global context */
	protected AutoIndexEnumerationContext context;

	public GroupByIdxPattern(AutoIndexEnumerationContext context) {

		this.context = context;

		/*
		 * Create profile
		 */
		ProgrammedMatcher matcher = new ProgrammedMatcher() {

			@Override
			public boolean match(PatternNodeHit hit) {

				// The pattern root names QgmGroupByOp, so the hit is cast to it; any other
				// matchable would throw ClassCastException here.
				QgmGroupByOp hitMatchable = (QgmGroupByOp) hit.getHitMatchable();

				/* only group-by operators with tuple variables */
				if (hitMatchable.getNoOfTupleVariables() == 0)
					return false;
				else
					return true;
			}

		};

		/* Create pattern tree */
		patternRoot = new PatternNode("QgmGroupByOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);

		patternNodes = exposePatternNodes();

	}

	/** Build supporting index suggestions */
	@Override
	public void transform(Match match) throws XTCexception {

		QgmGroupByOp hitMatchable = (QgmGroupByOp) match.getMatchNode().getHit().getHitMatchable();
		ArrayList<QgmTupleVariable> tupleStreams = hitMatchable.getTupleVariables();
		AutoIndexRunningPathManager runningPath = context.getRunningPath();

		for (int i = 0; i < tupleStreams.size(); i++) {

			// A null result means no running path was recorded for this tuple variable, so it is
			// skipped. Example: with three tuple variables where only the second has a running
			// path, exactly one candidate is added.
			AutoIndexRunningPath temp = runningPath.pollByConsumerID(tupleStreams.get(i).getId());
			if (temp != null) {
				IndexBuilder.TYPE type = temp.getPath().getType();
				// The new path takes only the type and locator of the recorded path, which then
				// becomes its first child.
				AutoIndexPath path = new AutoIndexPath(type, temp.getPath().getLocator());
				path.addFirstChild(temp.getPath());
				context.addCandidateIndex(path);
			}
		}
	}
}
