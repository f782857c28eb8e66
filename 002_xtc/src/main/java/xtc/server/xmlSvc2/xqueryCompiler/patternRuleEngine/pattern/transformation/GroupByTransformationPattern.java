/*
 * Matches every QgmGroupByOp node in the query graph and gives it a PAL plan that groups its input
 * tuples. The constructor builds a single pattern node whose matcher accepts every hit, so the
 * node type alone decides a match. transform reads the nesting references to find the grouping
 * columns, tells the input operator to emit them in that order, and builds a grouping operator. It
 * then layers a projection, an optional context/document-order operator and an optional sort on
 * top, and hands the result back to the group-by operator as a plan and tuple generator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalGroupingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class GroupByTransformationPattern extends AbstractPattern implements
    Pattern {
  /**
   * Shared with every PAL operator that transform builds.
   */
  private XTCxqueryContext context;
  public GroupByTransformationPattern(XTCxqueryContext context) {
    this.context = context;
    ProgrammedMatcher pm = new ProgrammedMatcher() {
      @Override
      public boolean match(PatternNodeHit pnh) {
        return true;
      }
    };
    patternRoot = new PatternNode("QgmGroupByOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, pm);
    // Derived from patternRoot, so it must run after patternRoot is assigned.
    patternNodes = exposePatternNodes();
  }

  /** Builds a PAL grouping plan for the matched group-by operator and adds it
   *  to the operator. */
  @Override
  public void transform(Match m) throws XTCexception {
    QgmGroupByOp gbOp = (QgmGroupByOp) m.getMatchNode().getHit().getHitMatchable();
    ArrayList tupleVariables = gbOp.getTupleVariables();
    // Only the first tuple variable's input sets the tuple width, so get(0) throws if the operator
    // has no tuple variables.
    QgmOperator inputOp = ((QgmTupleVariable) tupleVariables.get(0)).getInput();
    int tupleSize = inputOp.getProjectionSpecification().getTupleSize(true);
    QgmProjectionSpecification projection = gbOp.getProjectionSpecification();
    QgmNestingSpecification nestings = gbOp.createAndGetNestingSpecification();
    boolean[] groupingMask = new boolean[tupleSize];
    for (int i=0; i<groupingMask.length; i++) {
      groupingMask[i] = false;
    }
    int[] outputOrdering = new int[nestings.getNestRefs().size()];
    int i=0;
    // Each nest ref marks its column as a grouping key and appends it to the ordering; e.g. masks
    // 2 then 0 with tupleSize 3 give groupingMask [true,false,true] and outputOrdering [2,0]. A
    // mask of tupleSize or more throws.
    for (QgmTupleVariableRef ref: nestings.getNestRefs()) {
      groupingMask[ref.getProjectionMask()] = true;
      outputOrdering[i++] = ref.getProjectionMask();
    }
    // Makes the input emit tuples in grouping-key order.
    inputOp.getProjectionSpecification().setOutputOrdering(outputOrdering);
    PalGroupingOperator groupOp = new PalGroupingOperator(context, tupleVariables,
        groupingMask, tupleSize, true);
    if (projection.getTupleSize(true) == 1) {
      // We always have one at least so make SURE it's there !
      projection.addOutputExpression(new BooleanLiteral(true));
    }
    PalAbstractOperator palOp = new PalProjectOperator(context, projection, groupOp, groupOp, true);
    // Adds a wrapper only when the projection needs context size, context position or distinct
    // document order.
    if(projection.getContextSize() || projection.getContextPosition() || projection.getDistinctDocOrder()){
      palOp = new PalDdoCpCsOperator(context, projection, palOp);
    }
    // The sort wraps everything else, so it runs on the final projected tuples.
    if (projection.hasOutputOrdering())
      palOp = new PalTupleSortOperator(context, palOp, projection.getOutputOrdering());
    // add new plan
    gbOp.addPlan(palOp, getClass().getSimpleName());
    // The same grouping operator built above is registered as the tuple generator.
    gbOp.addTupleGenerator(groupOp);
  }
}
