/*
 * Moves the part of a predicate expression that involves one tuple variable reference into a lower
 * operator's predicate. The matcher accepts an expression outside access operators, projections
 * and sorting specifications when at least one reference has a boolean enclosing subtree that can
 * go to an operator other than the reference's housing operator. getAncestorsAsHashSets and
 * findBelowLcaOperator pick, for each reference, the largest enclosing subtree below any operator
 * shared with another reference. findTargetOperator follows source references through input
 * projection specifications to choose the destination. transform repeats these steps, puts the
 * reference where the subtree was, swaps the reference inside the subtree for a dummy node access
 * or a reference to the target's tuple variable, and ANDs the subtree into the target's predicate.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyNodeAccessExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class ExpressionPushDownPattern extends AbstractPattern implements Pattern {

  @Override
  public boolean keepInMesh() {
    return false;
  }

  public ExpressionPushDownPattern(QgmTranslationContext context) {
    super(context);

    ProgrammedMatcher matcher = new ProgrammedMatcher() {
      @Override
      public boolean match(PatternNodeHit hit) throws XTCexception {
        QgmExpression hitMatchable = (QgmExpression) hit.getHitMatchable();

        if (hitMatchable.containsSingleTupleVariableReference()) {
          return false;
        }

        //Check if the expression is not directly under an access operator,
        //a projection specification or a sorting specification.
        if (hitMatchable.getParent() instanceof QgmAccessOp) {
          return false;
        }
        if (hitMatchable.getParent() instanceof QgmProjectionSpecification) {
          return false;
        }
        if (hitMatchable.getParent() instanceof QgmSortingSpecification) {
          return false;
        }

        ArrayList<QgmTupleVariableRef> tupleVariableRefs = hitMatchable.getTupleVariableRefs();
        // Without references, nothing links the expression to a lower operator, so there is
        // nothing to push.
        if (tupleVariableRefs.size() == 0) {
          return false;
        }

        //Check if tuplevariablerefs in the predicate reference for vars in the same
        //operator. If yes, only one reference is allowed.
        QgmOperator houseOp = tupleVariableRefs.get(0).getTupleVariable().getHousingOperator();
        ArrayList<QgmTupleVariable> tupVars = houseOp.getTupleVariables();
        // Example: in a housing operator with two tuple variables, an expression with two
        // references, one of them to a for variable, is rejected; that reference alone would pass.
        if (tupVars.size() > 1) {
          for (QgmTupleVariableRef tupRef : tupleVariableRefs) {
            if (tupRef.getTupleVariable().isFor() &&
                tupleVariableRefs.size() != 1) {
              return false;
            }
          }
        }

        // One ancestor set per reference, in the order of tupleVariableRefs, so index i addresses
        // both lists.
        ArrayList<HashSet<QgmOperator>> ancestorsAsHashSets = getAncestorsAsHashSets(tupleVariableRefs);

        for (int i=0; i<tupleVariableRefs.size(); i++) {
          QgmTupleVariableRef tupleVariableRef = tupleVariableRefs.get(i);

          // Any reference with a context mode ends the match.
          if (tupleVariableRef.getContextMode() != null) {
            return false;
          }

          QgmOperator housingOperator = tupleVariableRef.getTupleVariable().getHousingOperator();
          QgmOperator belowLcaOperator = findBelowLcaOperator(tupleVariableRef, i, ancestorsAsHashSets, true);

          // transform sets this subtree as a predicate or ANDs it into one, so it must be boolean.
          if (!belowLcaOperator.isBooleanExpression()) {
            return false;
          }

          //check if types of referenced target operator and below lca operator match
          if (belowLcaOperator != tupleVariableRef) {
            TargetOperatorAndTupVar targetOperatorAndTupVar = findTargetOperator(tupleVariableRef);
            // Null means the source walk reached a merge operator or an operator that is neither
            // select nor access.
            if (targetOperatorAndTupVar == null) {
              return false;
            }

            QgmOperator targetOperator = targetOperatorAndTupVar.targetOp;

            // A single for tuple variable fed by anything other than an access operator blocks the
            // push for every reference.
            if (tupVars.size() == 1 &&
                tupVars.get(0).isFor() &&
                !(tupVars.get(0).getInput() instanceof QgmAccessOp) ) {
            return false;
            }

            // A target other than the housing operator lets this reference's subtree move, which
            // is enough to accept the whole expression.
            if (targetOperator != null && targetOperator != housingOperator) {
              if (!(targetOperator instanceof QgmAccessOp) ) {
                return true;
              }
              return true;
            }
          }
        }
        // No reference produced a usable target.
        return false;
      }

    };

    // Single-node pattern: one expression, matched once on the descendant pattern axis.
    patternRoot = new PatternNode("QgmExpression", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
    patternNodes = exposePatternNodes();
  }

  @Override
  public void transform(Match match) throws XTCexception {

    MatchNode matchNode = match.getMatchNode();
    QgmExpression hitMatchable = (QgmExpression) matchNode.getHit().getHitMatchable();

    //find operators below lca
    ArrayList<QgmTupleVariableRef> tupleVariableRefs = hitMatchable.getTupleVariableRefs();
    ArrayList<HashSet<QgmOperator>> ancestorsAsHashSets = getAncestorsAsHashSets(tupleVariableRefs);

    for (int i=0; i<tupleVariableRefs.size(); i++) {
      QgmTupleVariableRef tupleVariableRef = tupleVariableRefs.get(i);
      QgmOperator housingOperator = tupleVariableRef.getTupleVariable().getHousingOperator();

      QgmOperator belowLcaOperator = findBelowLcaOperator(tupleVariableRef, i, ancestorsAsHashSets, true);
      // Captured before the subtree is cut out below, because the reference is then moved under a
      // new parent.
      QgmOperator parent = (QgmOperator) tupleVariableRef.getParent();

      //check if types of referenced target operator and lca operator match
      if (belowLcaOperator != tupleVariableRef) {

        TargetOperatorAndTupVar targetOperatorAndTupVar = findTargetOperator(tupleVariableRef);
        // References without a target are skipped; the rest of the rewrite goes on.
        if (targetOperatorAndTupVar == null) {
          continue;
        }
        QgmOperator targetOperator = targetOperatorAndTupVar.targetOp;
        QgmTupleVariable targetTupleVariable = targetOperatorAndTupVar.tupVar;

        if (targetOperator != null && targetOperator != housingOperator) {

          //remove belowLcaOperator from housingOperator
          belowLcaOperator.getParent().replaceChild(belowLcaOperator, tupleVariableRef);
          tupleVariableRef.getTupleVariable().getInput().setRetraverse(true);

          //add qgmDummyExpression to replace tupleVariableRef in hitMatchable and make it a sequence
          if (targetOperator instanceof QgmAccessOp) {
            parent.replaceChild(tupleVariableRef, new QgmDummyNodeAccessExpression());
            belowLcaOperator = belowLcaOperator.seqToItemConversion();
          } else {
            parent.replaceChild(tupleVariableRef, new QgmTupleVariableRef(targetTupleVariable));
            if (targetTupleVariable.isFor()) {
              belowLcaOperator = belowLcaOperator.seqToItemConversion();
            }
          }

          //set tuplevariable to exists if it has more than one operator
          QgmTupleVariable tupleVariable = tupleVariableRef.getTupleVariable();
          // A non-for variable in an operator with several tuple variables is given the EXISTS
          // quantifier once part of its predicate has moved down.
          if (tupleVariable.getHousingOperator().getTupleVariables().size() > 1 && !tupleVariable.isFor()) {
            tupleVariable.setQuantifier(QgmTupleVariable.Quantifier.EXISTS);
          }

          //add belowLcaOperator to target operator
          QgmExpression predicate = targetOperator.getPredicate();
          // Example: a target with predicate P ends up with P AND subtree; without a predicate,
          // the subtree becomes the predicate.
          if (predicate == null) {
            targetOperator.setPredicate(belowLcaOperator);
          } else {
            QgmOperator operator = predicate.getExpression();
            QgmOperator expr = new XTCxqueryAndExpr(operator, belowLcaOperator);
            targetOperator.setPredicate(expr);
          }

        }
      }
    }

    // Called once after every reference is handled; the expression's parent is then flagged for
    // another pass.
    hitMatchable.reorganizeTupVarRefs();
    hitMatchable.getParent().setRetraverse(true);

    //notify that match has been transformed
    notifyModification(matchNode.getHit());
  }

  /**
   * Builds, for each reference in order, the set of every operator met while walking getParent up
   * to null. A parent that is not a QgmOperator ends the walk through the caught
   * ClassCastException, and operators gathered before it stay in the set. An entry is empty when
   * the direct parent is null or fails the cast.
   */
  public static ArrayList<HashSet<QgmOperator>> getAncestorsAsHashSets(ArrayList<QgmTupleVariableRef> tupleVariableRefs) throws XTCexception {
    ArrayList<HashSet<QgmOperator>> ancestorsAsHashSets = new ArrayList<HashSet<QgmOperator>>(tupleVariableRefs.size());
    for (int i=0; i<tupleVariableRefs.size(); i++) {
      HashSet<QgmOperator> ancestors = new HashSet<QgmOperator>();
      try {
        for (QgmOperator ancestor = (QgmOperator) tupleVariableRefs.get(i).getParent(); ancestor != null; ancestor = (QgmOperator) ancestor.getParent()) {
          ancestors.add(ancestor);
        }
      } catch (ClassCastException cce) {
        //expression is not added to the qgrammesh, there are no ancestors
      }
      ancestorsAsHashSets.add(ancestors);
    }
    return ancestorsAsHashSets;
  }

  /**
   * Climbs from the reference and returns the operator just below the first ancestor that it
   * shares with any other reference. The climb stops at a QgmExpression parent or at null. With
   * checkConvertable, it also stops on an operator that is not seq-to-item convertible. When no
   * shared ancestor is found, the second loop climbs again from the reference and returns the
   * highest operator reached under the same limits, which may be the reference itself.
   */
  public static QgmOperator findBelowLcaOperator(QgmTupleVariableRef tupleVariableRef, int position, ArrayList<HashSet<QgmOperator>> ancestorsAsHashSets, boolean checkConvertable) throws XTCexception {

    QgmOperator belowLcaOperator = tupleVariableRef;
    boolean convertable = true;

    QgmOperator parent = (QgmOperator) belowLcaOperator.getParent();
    QgmOperator lca = null;
    try {
      while (parent != null && !(parent instanceof QgmExpression)) {
        for (int i=0; i<ancestorsAsHashSets.size(); i++) {
          // i != position skips the reference's own set. Example: references A and B whose parents
          // P1 and P2 both hang from Q; for A, P1 is not in B's set, Q is, so P1 is returned.
          if (i != position && ancestorsAsHashSets.get(i).contains(parent)) {
            lca = belowLcaOperator;
            break;
          }
        }
        if (lca != null) {
          return lca;
        }

        belowLcaOperator = parent;
        parent = (QgmOperator) parent.getParent();

        // Convertibility is checked only on operators the climb steps onto, never on the shared
        // ancestor.
        if (checkConvertable) {
          convertable = belowLcaOperator.isSeqToItemConvertible( );
          if (!convertable) {
            break;
          }
        }

      }
    } catch (ClassCastException cce) {
      //expression is not added to the qgrammesh
    }

    //no common ancestor with another reference was found: climb up from the
    //reference as far as the operators allow it
    lca = tupleVariableRef;
    try {
      parent = (QgmOperator) tupleVariableRef.getParent();
      while (parent != null && !(parent instanceof QgmExpression)) {

        if (checkConvertable) {
          convertable = parent.isSeqToItemConvertible( );
          if (!convertable) {
            break;
          }
        }

        lca = parent;

        parent = (QgmOperator) parent.getParent();
      }
    } catch (ClassCastException cce) {
      //expression is not added to the qgrammesh
    }

    return lca;
  }



  /**
   * Follows getSourceTupVarRefInInputProjSpec from the reference for as long as each source
   * reference's housing operator can be passed, and returns where to push. Null means a merge
   * operator, or one that is neither select nor access, was reached. Otherwise a holder is
   * returned, whose targetOp is null when nothing usable was found.
   */
  public TargetOperatorAndTupVar findTargetOperator(QgmTupleVariableRef tupleVariableRef)  throws XTCexception {
    QgmTupleVariableRef previousTupleVariableRef = tupleVariableRef;
    QgmTupleVariableRef toBeChecked = tupleVariableRef.getSourceTupVarRefInInputProjSpec();

    while (toBeChecked != null) {
      QgmOperator sourceOperator = toBeChecked.getTupleVariable().getHousingOperator();

      if (sourceOperator instanceof QgmMergeOp
          || !(sourceOperator instanceof QgmSelectOp) && !(sourceOperator instanceof QgmAccessOp)) {
        //cannot push into domain/merge operators
        return null;
      }
      // An operator that is not a structural join and has a predicate or sorting specification, or
      // any operator with a complex projection, ends the walk; the last accepted reference becomes
      // the target.
      if (!(sourceOperator instanceof QgmStructuralJoinOp)
          && (sourceOperator.getPredicate() != null || sourceOperator.getSortingSpecification() != null)
          || sourceOperator.getProjectionSpecification().isComplexProjSpec()) {
        //cannot push past this operator
        break;
      }
      previousTupleVariableRef = toBeChecked;
      toBeChecked = toBeChecked.getSourceTupVarRefInInputProjSpec();
    }

    QgmTupleVariableRef targetTupleVariableRef = previousTupleVariableRef;

    // By default the target is the input of the last accepted reference's tuple variable.
    QgmOperator targetOperator = targetTupleVariableRef.getTupleVariable().getInput();
    QgmTupleVariable targetTupleVariable = null;

    //check if target operator is pushable
    if (targetOperator instanceof QgmAccessOp) {
      QgmProjectionSpecification projSpec = targetOperator.getProjectionSpecification();
      if (projSpec != null) {
        if (projSpec.getContextPosition() || projSpec.getContextSize()) {
          //context usage: push into the housing operator instead
          targetOperator = targetTupleVariableRef.getTupleVariable().getHousingOperator();
          targetTupleVariable = targetTupleVariableRef.getTupleVariable();
        } else if (projSpec.isComplexProjSpec()) {
          targetOperator = targetTupleVariableRef.getTupleVariable().getHousingOperator();
          targetTupleVariable = targetTupleVariableRef.getTupleVariable();
        }
      }
    } else if (targetTupleVariableRef != tupleVariableRef) {
      targetOperator = targetTupleVariableRef.getTupleVariable().getHousingOperator();
      targetTupleVariable = targetTupleVariableRef.getTupleVariable();
    } else {
      targetOperator = null;
    }

    return new TargetOperatorAndTupVar(targetOperator, targetTupleVariable);
  }

  /**
   * Result of findTargetOperator. tupVar stays null when targetOp is the input access operator or
   * null; otherwise it holds the tuple variable whose housing operator became the target.
   */
  private class TargetOperatorAndTupVar {
    private QgmOperator targetOp;
    private QgmTupleVariable tupVar;
    public TargetOperatorAndTupVar(QgmOperator targetOp, QgmTupleVariable tupVar) {
      this.targetOp = targetOp;
      this.tupVar = tupVar;
    }
  }


}
