/*
 * Replaces the select pattern's transform with a simpler pass for select operators that have tuple
 * variables, using the inherited matcher. For each variable it removes the running path from the
 * manager, wraps it in a new path of the same type and locator, and adds that path as a candidate.
 * The predicate, joins between variables and the projection are ignored. Consumed paths are not
 * handed back, so no running path from here reaches ancestor operators.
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

public class UnnestIdxPattern extends SelectIdxPattern implements Pattern {

  public UnnestIdxPattern(AutoIndexEnumerationContext context) {
    super("QgmSelectOp", context);
  }

  @Override
  public void transform(Match match) throws XTCexception {
    QgmSelectOp op = (QgmSelectOp) match.getMatchNode().getHit().getHitMatchable();

    ArrayList<QgmTupleVariable> tupVars = op.getTupleVariables();

    AutoIndexRunningPathManager mgr = context.getRunningPath();
    for (int i = 0; i < tupVars.size(); i++) {
      // Variables whose path another pattern has already polled get null here and are skipped.
      AutoIndexRunningPath outerPath = mgr.pollByConsumerID(tupVars.get(i).getId());

      if (outerPath == null)
        continue;
      
      IndexBuilder.TYPE type = outerPath.getPath().getType();
      AutoIndexPath newPath = new AutoIndexPath(type, outerPath.getPath()
          .getLocator());
      AutoIndexPath tmp = outerPath.getPath();
      newPath.addFirstChild(tmp);

      context.addCandidateIndex(newPath);
    }
  }

}
