/*
 * Reuses the select pattern's join and candidate logic for nodes named QgmStructuralJoinOp instead
 * of QgmSelectOp.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;

public class StructJoinIdxPattern extends SelectIdxPattern implements Pattern {

  public StructJoinIdxPattern(AutoIndexEnumerationContext context) {
    super("QgmStructuralJoinOp", context);
  }
}
