/*
 * Turns the running paths of a set operator's tuple variables into index candidates. The matcher
 * accepts QgmSetOp nodes that have at least one tuple variable. For each variable, transform takes
 * and removes its running path from the shared manager, wraps it in a new path of the same type
 * and locator, and registers that path as a candidate. Variables without a running path are
 * skipped, and no new running path is handed back to the manager, so ancestor operators see none
 * from here.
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

/**
 * This class represents set operations.
 * 
 * 
 */
public class SetIdxPattern extends AbstractPattern implements Pattern {

  /**
   * Shared enumeration context that holds the running-path manager and collects candidate indexes.
   */
  protected AutoIndexEnumerationContext context;


  public SetIdxPattern(final AutoIndexEnumerationContext context) {
    this.context = context;
    
    ProgrammedMatcher pm = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit hnd) {
        // The pattern root matches QgmSetOp, so the operator is cast to it here and in transform.
        QgmSetOp op = (QgmSetOp) hnd.getHitMatchable();
        if (op.getNoOfTupleVariables()==0)
          return false;
        return true;
      }
    };

    patternRoot = new PatternNode("QgmSetOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, pm);

    patternNodes = exposePatternNodes();

  }

  @SuppressWarnings("unchecked")
  public void transform(Match match) throws XTCexception {

    QgmSetOp op = (QgmSetOp) match.getMatchNode().getHit().getHitMatchable();

    ArrayList<QgmTupleVariable> tupVars = op.getTupleVariables();

    AutoIndexRunningPathManager mgr = context.getRunningPath();
    for (int i = 0; i < tupVars.size(); i++) {
      // Polling removes the path, so each variable's path is consumed once, here.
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
