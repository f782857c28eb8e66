/*
 * Rewrites a descendant-or-self step with a node() test that feeds a child step into a single
 * descendant step, and drops the for tuple variable between them. The constructor builds a
 * two-node pattern. The root is a for tuple variable whose only correlated operator is a plain
 * child-axis node access. Beneath it is an access operator doing a plain
 * descendant-or-self::node() access. Both matchers reject operators that carry predicates, sorting
 * specifications or non-simple projections. transform switches the child step to the descendant
 * axis, hands it the correlated input of the removed step, removes the tuple variable from its
 * housing operator and flags that operator for another pass.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class DescOrSelfRemovalPattern extends AbstractPattern implements Pattern {

  @Override
  public boolean keepInMesh() {
    return false;
  }

  public DescOrSelfRemovalPattern() {

    // Each check returns false on the first failure. The rule of exactly one correlated operator
    // is what lets transform take element 0 without checking again.
    ProgrammedMatcher rootMatcher = new ProgrammedMatcher() {
      @Override
      public boolean match(PatternNodeHit hit) throws XTCexception {
        QgmTupleVariable hitMatchable = (QgmTupleVariable) hit.getHitMatchable();

        //check if the operator is a for tuple variable
        if (!hitMatchable.isFor()) {
          return false;
        }

        //check if its correlated input is an axis operator
        ArrayList correlatedOperators = hitMatchable.getCorrelatedOperators();
        // A null list, or one with zero or several correlated operators, rejects the hit.
        if (correlatedOperators == null || correlatedOperators.size() != 1) {
          return false;
        }
        QgmOperator operator = (QgmOperator) correlatedOperators.get(0);
        if (!(operator instanceof QgmAccessOp)) {
          return false;
        }
        QgmAccessOp op = (QgmAccessOp) operator;
        if (!op.isNodeAccess()) {
          return false;
        }
        if (op.getAxis() != XTCxqueryAxisStep.CHILD_STEP) {
          return false;
        }

        //check if only general stuff is on the op
        QgmProjectionSpecification projectionSpecification = op.getProjectionSpecification();
        // A missing projection specification counts as simple; only a present one that fails
        // hasNoCpCsDdo rejects.
        if (projectionSpecification != null && !projectionSpecification.hasNoCpCsDdo()) {
          return false;
        }
        if (op.getPredicate() != null) {
          return false;
        }
        if (op.getSortingSpecification() != null) {
          return false;
        }

        //check if housing operator is just a simple operator (DDO!)
        QgmOperator housingOperator = hitMatchable.getHousingOperator();
        if (housingOperator.getPredicate() != null) {
          return false;
        }
        if (housingOperator.getSortingSpecification() != null) {
          return false;
        }
        QgmProjectionSpecification housingProjectionSpecification = housingOperator.getProjectionSpecification();
        if (housingProjectionSpecification != null && !housingProjectionSpecification.containsSingleTupleVariableReference()) {
          return false;
        }

        return true;
      }
    };

    // Root of the pattern: one tuple variable, matched once on the descendant pattern axis and
    // tested by rootMatcher.
    patternRoot = new PatternNode("QgmTupleVariable", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, rootMatcher);

    // Accepts only a node access on the descendant-or-self axis whose node test is node(), with no
    // predicate, no sorting and no non-simple projection; a null node test rejects.
    ProgrammedMatcher childMatcher = new ProgrammedMatcher() {
      @Override
      public boolean match(PatternNodeHit hit) throws XTCexception {
        QgmAccessOp hitMatchable = (QgmAccessOp) hit.getHitMatchable();

        if (!hitMatchable.isNodeAccess()) {
          return false;
        }

        if (hitMatchable.getAxis() != XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP) {
          return false;
        }

        //The node test has to be node()
        NodeTest nodeTest = hitMatchable.getNodeTest();
        if (nodeTest == null) {
          return false;
        }
        if (!(nodeTest instanceof XTCxqueryAnyKindTest)) {
          return false;
        }

        //check if only general stuff is on the op
        QgmProjectionSpecification projectionSpecification = hitMatchable.getProjectionSpecification();
        if (projectionSpecification != null && !projectionSpecification.hasNoCpCsDdo()) {
          return false;
        }
        if (hitMatchable.getPredicate() != null) {
          return false;
        }
        if (hitMatchable.getSortingSpecification() != null) {
          return false;
        }

        return true;
      }

    };

    // Child node, attached to patternRoot by the constructor and matched once on the child axis.
    new PatternNode("QgmAccessOp", patternRoot, PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, childMatcher);
    // Runs after both pattern nodes exist, so the exposed nodes include the child node.
    patternNodes = exposePatternNodes();
  }

  @Override
  public void transform(Match match) throws XTCexception {
    MatchNode matchNode = match.getMatchNode();
    QgmTupleVariable hitMatchable = (QgmTupleVariable) matchNode.getHit().getHitMatchable();

    // The cast and get(0) rely on rootMatcher having accepted exactly one correlated QgmAccessOp.
    QgmAccessOp op = (QgmAccessOp) hitMatchable.getCorrelatedOperators().get(0);
    // The descendant-or-self access found by the child pattern node.
    QgmAccessOp childAccessOp = (QgmAccessOp) matchNode.getMatchNode(0, "QgmAccessOp").getHit().getHitMatchable();

    // Example: descendant-or-self::node() feeding child::a ends up as a single descendant::a
    // operator.
    op.setAxis(XTCxqueryAxisStep.DESCENDANT_STEP);
    // The input is read before the removal so that op can be correlated to it in place of the
    // removed step.
    QgmTupleVariable correlatedInput = childAccessOp.getCorrelatedInput();
    correlatedInput.removeCorrelatedOperator(childAccessOp);
    op.setCorrelatedInput(correlatedInput);

    // op now reads straight from that input, so the tuple variable is dropped, and its housing
    // operator is flagged for another pass.
    hitMatchable.getHousingOperator().removeTupleVar(hitMatchable);
    hitMatchable.getHousingOperator().setRetraverse(true);

    notifyModification(matchNode.getHit());

  }



}
