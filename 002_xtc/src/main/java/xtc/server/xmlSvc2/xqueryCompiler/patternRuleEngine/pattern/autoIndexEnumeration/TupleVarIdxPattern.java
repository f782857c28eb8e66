/*
 * Links running paths to the tuple variables that consume them. It matches every QgmTupleVariable.
 * transform finds the first running path below the variable's dewey id and stamps the variable's
 * id on it as the consumer id. The select, set and unnest patterns later look paths up by that id.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import xtc.server.XTCexception;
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

public class TupleVarIdxPattern extends AbstractPattern implements Pattern {

  private AutoIndexEnumerationContext context;
  
  public TupleVarIdxPattern(AutoIndexEnumerationContext context) {
    this.context = context;
    
    ProgrammedMatcher pm = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit hnd) {
        // No condition applies, so every tuple variable node is a hit.
        return true;
      }
    };

    patternRoot = new PatternNode("QgmTupleVariable", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, pm);

    patternNodes = exposePatternNodes();

  }

  public void transform(Match match) throws XTCexception {
    QgmTupleVariable tupleVar = (QgmTupleVariable) match.getMatchNode().getHit()
        .getHitMatchable();
    AutoIndexRunningPathManager runningPathMgr = context.getRunningPath();

    AutoIndexRunningPath runningPath = runningPathMgr
        .getFirstDescendentByDeweyID(match.getMatchNode().getHit().getHitDeweyId());

    // hand the first running path below this node over to the tuple variable
    if (runningPath!=null)
      runningPath.setConsumerId(tupleVar.getId());
  }

}
