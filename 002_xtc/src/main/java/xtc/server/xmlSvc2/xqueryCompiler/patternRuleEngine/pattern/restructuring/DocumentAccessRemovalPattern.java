/*
 * Removes a structural join on the descendant axis when one of its inputs is a document or
 * collection access, and puts the join's other input in the join's place. The matcher accepts a
 * join with a non-complex projection, no sorting specification and a descendant axis predicate. It
 * then scans the join's tuple variables for a document or collection access input. transform picks
 * the other input, detaches that input and the join, and swaps the input into the join's
 * containing tuple variable, which is flagged for another pass.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;

public class DocumentAccessRemovalPattern extends AbstractPattern implements Pattern {

  @Override
  public boolean keepInMesh() {
    return false;
  }

  public DocumentAccessRemovalPattern() {

    ProgrammedMatcher matcher = new ProgrammedMatcher() {
      @Override
      public boolean match(PatternNodeHit hit) throws XTCexception {
        QgmStructuralJoinOp hitMatchable = (QgmStructuralJoinOp) hit.getHitMatchable();

        //check if operator is "complex"
        if (hitMatchable.getProjectionSpecification().isComplexProjSpec()) {
          return false;
        }

        //check if predicate is axis predicate
        QgmExpression predicate = hitMatchable.getPredicate();
        // Only an axis predicate is accepted; its axis is checked further down.
        if (!(predicate.getExpression() instanceof QgmAxisPredicate)) {
          return false;
        }

        //check if sortingspecification is null
        if (hitMatchable.getSortingSpecification() != null) {
          return false;
        }

        //check if axis predicate has the right axis
        if (!(predicate.getExpression() instanceof QgmAxisPredicate)) {
          return false;
        }
        QgmAxisPredicate axisPredicate = (QgmAxisPredicate) (predicate.getExpression());
        if (axisPredicate.getAxis() != XTCxqueryAxisStep.DESCENDANT_STEP) {
          return false;
        }

        //check if one input is document access
        Iterator iterator = hitMatchable.getTupleVariables().iterator();
        do {
          if (!iterator.hasNext()) {
            break;
          }
          QgmTupleVariable var = (QgmTupleVariable) iterator.next();
          QgmOperator input = var.getInput();
          if (input instanceof QgmAccessOp) {
            QgmAccessOp op = (QgmAccessOp) input;
            if (op.isDocumentAccess() || op.isCollectionAccess()) {
              return true;
            }
          }
        } while (true);

        return false;
      }
    };

    // Single-node pattern: one structural join, matched once on the descendant pattern axis.
    patternRoot = new PatternNode("QgmStructuralJoinOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
    patternNodes = exposePatternNodes();
  }

  @Override
  public void transform(Match match) throws XTCexception {
    MatchNode matchNode = match.getMatchNode();
    QgmStructuralJoinOp hitMatchable = (QgmStructuralJoinOp) matchNode.getHit().getHitMatchable();

    //get the input operator that is not the document access
    QgmOperator operator = null;
    // Example: a document access under tuple variable 0 and a path operator under tuple variable 1
    // selects the path operator. If tuple variable 0 has any other input, that input is chosen and
    // tuple variable 1 is never looked at.
    QgmTupleVariable tupleVariable = hitMatchable.getTupleVariables().get(0);
    if (tupleVariable.getInput() instanceof QgmAccessOp) {
      QgmAccessOp accessOp = (QgmAccessOp) tupleVariable.getInput();
      if (accessOp.isDocumentAccess() || accessOp.isCollectionAccess()) {
        tupleVariable = hitMatchable.getTupleVariables().get(1);
        operator = tupleVariable.getInput();
      } else {
        operator = accessOp;
      }
    } else {
      operator = tupleVariable.getInput();
    }

    //remove input operator from the input tuple variable
    operator.detachFrom(operator.getContainingTupleVariable(), true);

    //remove structural join from parent and replace it with structural joins input
    QgmTupleVariable parent = hitMatchable.getContainingTupleVariable();
    hitMatchable.detachFrom(parent, true);
    parent.replaceChild(hitMatchable, operator);
    parent.setRetraverse(true);

    //notify that match has been transformed
    notifyModification(matchNode.getHit());

  }

}
