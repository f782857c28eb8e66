/*
 * Rewrites a QgmSelectOp that joins one independent for variable with one dependent let variable
 * through an equality comparison into a PalDependentHashJoinOperator. The constructor's programmed
 * matcher accepts only selects with a projection, no sort, exactly two tuple variables in a
 * for/let pairing, and an EQ general or value comparison. That comparison must hold two references
 * that sit in different operands, and one of them must be a let reference whose input is a tuple
 * variable reference and whose partner is a for variable. transform relies on all of these checks.
 * It finds each operand directly under the comparison, compiles both to PAL, wraps the join with
 * project, DdoCpCs and tuple-sort operators, then registers the plan and the join as tuple
 * generator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentHashJoinOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class SelectToValueHashJoinTransformationPattern extends
        AbstractPattern implements Pattern {

    private XTCxqueryContext context;

    public SelectToValueHashJoinTransformationPattern(XTCxqueryContext context) {
        this.context = context;
        // Any XTCexception thrown by the QGM accessors inside this matcher means no match rather
        // than a failure.
        ProgrammedMatcher programmedMatcher = new ProgrammedMatcher() {

            @Override
            public boolean match(PatternNodeHit hit) {

                QgmSelectOp selectOp = (QgmSelectOp) hit.getHitMatchable();

                try {

                    // A sorting specification rules the select out, and a projection is required
                    // because transform dereferences it.
                    if (selectOp.getSortingSpecification() != null)
                        return false;
                    if (selectOp.getProjectionSpecification() == null)
                        return false;

                    ArrayList<QgmTupleVariable> tupVars = selectOp
                            .getTupleVariables();
                    if (tupVars.size() != 2)
                        return false;
                    QgmTupleVariable tupVar1 = tupVars.get(0);
                    QgmTupleVariable tupVar2 = tupVars.get(1);

                    // Only two orders pass: [independent for, dependent let] or [dependent let,
                    // independent for]. For example, [for, for] or [independent let, for] is
                    // rejected.
                    if (tupVar1.isFor()) {
                        if (tupVar1.isDependent())
                            return false;
                        if (!tupVar2.isLet() || !tupVar2.isDependent())
                            return false;
                    } else {
                        if (!tupVar1.isLet())
                            return false;
                        if (!tupVar2.isFor()) {
                            return false;
                        }
                        if (tupVar2.isDependent()) {
                            return false;
                        }
                        if (!tupVar1.isDependent()) {
                            return false;
                        }
                    }

                    QgmExpression pred = selectOp.getPredicate();
                    if (pred == null)
                        return false;
                    if (!(pred.getExpression() instanceof XTCxqueryComparisonExpr)) {
                        return false;
                    }

                    XTCxqueryComparisonExpr comparisonExpr = (XTCxqueryComparisonExpr) pred
                            .getExpression();
                    if ((comparisonExpr.getComparisonMethod() != XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON)
                            && (comparisonExpr.getComparisonMethod() != XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON)) {
                        return false;
                    }

                    // Counting distinct tuple variable ids rejects a comparison whose references
                    // all point to one variable, such as $a = $a, even when there are two
                    // references.
                    Set<Integer> idStore = new HashSet<Integer>();
                    for (QgmTupleVariableRef ref : pred.getTupleVariableRefs()) {
                        idStore.add(ref.getTupleVariable().getId());
                    }
                    if (idStore.size() < 2)
                        return false;

                    ArrayList<QgmTupleVariableRef> tupRefs = pred
                            .getTupleVariableRefs();
                    // Exactly two references are required, one per side. For example, $a = $b
                    // passes, while $a + $a = $b fails on the count.
                    if (tupRefs.size() != 2) {
                        return false;
                    }

                    QgmOperator op1 = null;
                    QgmOperator op2 = null;
                    // Climbs from each reference until reaching the node whose parent is the
                    // comparison, which gives that reference's top-level operand. This assumes
                    // every ancestor below the comparison is a QgmOperator.
                    op1 = (QgmOperator) tupRefs.get(0).getParent();
                    while (op1.getParent() != comparisonExpr) {
                        op1 = (QgmOperator) op1.getParent();
                    }
                    op2 = (QgmOperator) tupRefs.get(1).getParent();
                    while (op2.getParent() != comparisonExpr) {
                        op2 = (QgmOperator) op2.getParent();
                    }
                    // Both references inside the same operand, as in f($a, $b) = 1, is not a join
                    // between two sides.
                    if (op1 == op2)
                        return false;
                    // refCt indexes tupRefs so that 1 - refCt picks the other reference: index 0
                    // pairs with 1, and 1 pairs with 0.
                    boolean hasLetDependent = false;
                    int refCt = 0;
                    for (QgmTupleVariableRef ref : tupRefs) {
                        QgmTupleVariable tupVar = ref.getTupleVariable();
                        if (tupVar.isLet()) {
                            if (tupVar.getInput() instanceof QgmTupleVariableRef) {
                                QgmTupleVariable otherVariable = tupRefs
                                        .get(1 - refCt).getTupleVariable();
                                if (otherVariable.isFor()) {
                                    hasLetDependent = true;
                                }
                            }
                        }
                        refCt++;
                    }
                    // The select matches only when some let reference is fed by a tuple variable
                    // reference and its partner reference belongs to a for variable.
                    return hasLetDependent;

                } catch (XTCexception e) {
                    return false;
                }

            }
        };
        this.patternRoot = new PatternNode("QgmSelectOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
                programmedMatcher);
        this.patternNodes = exposePatternNodes();
    }

    @Override
    public void transform(Match match) throws XTCexception {

        QgmSelectOp selectOp = (QgmSelectOp) match.getMatchNode().getHit()
                .getHitMatchable();
        ArrayList<QgmTupleVariable> tupVars = selectOp.getTupleVariables();
        QgmExpression pred = selectOp.getPredicate();
        XTCxqueryComparisonExpr comparisonExpr = (XTCxqueryComparisonExpr) pred
                .getExpression();

        // The matcher allowed only EQ general or EQ value comparisons, so false here means a value
        // comparison.
        boolean isGeneralComparison = (comparisonExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON);
        // isForJoin records whether the for variable is listed first in the select's tuple
        // variables.
        boolean isForJoin = tupVars.get(0).isFor();

        QgmTupleVariableRef ref1 = null;
        QgmTupleVariableRef ref2 = null;
        ArrayList<QgmTupleVariableRef> tupRefs = pred.getTupleVariableRefs();
        // Because the matcher paired a let reference with a for reference, ref1 is the for-side
        // reference and ref2 the let-side reference, whatever their order in the predicate.
        ref1 = (tupRefs.get(0).getTupleVariable().isFor()) ? tupRefs.get(0)
                : tupRefs.get(1);
        ref2 = (tupRefs.get(0).getTupleVariable().isFor()) ? tupRefs.get(1)
                : tupRefs.get(0);

        // forVariable and letVariable are taken from the select's own variable order.
        QgmTupleVariable forVariable = (tupVars.get(0).isFor()) ? tupVars
                .get(0) : tupVars.get(1);
        QgmTupleVariable letVariable = (tupVars.get(0).isFor()) ? tupVars
                .get(1) : tupVars.get(0);

        QgmOperator leftInput = null;
        QgmOperator rightInput = null;
        QgmOperator operator = null;
        // Repeats the matcher's upward walk, so leftInput is the for-side operand and rightInput
        // the let-side operand of the comparison.
        operator = (QgmOperator) ref1.getParent();
        while (operator.getParent() != comparisonExpr) {
            operator = (QgmOperator) operator.getParent();
        }
        leftInput = operator;

        operator = (QgmOperator) ref2.getParent();
        while (operator.getParent() != comparisonExpr) {
            operator = (QgmOperator) operator.getParent();
        }
        rightInput = operator;

        // Each operand subtree becomes a standalone expression. It is compiled below with a null
        // tuple generator to act as the join's key expressions.
        QgmExpression leftComp = new QgmExpression(leftInput);
        QgmExpression rightComp = new QgmExpression(rightInput);

        QgmProjectionSpecification projSpec = selectOp
                .getProjectionSpecification();
        // These flags tell the join whether each side's tuple values appear in the projected
        // output.
        boolean returnFor = projSpec.containsTupleVariable(forVariable
                .getId());
        boolean returnLet = projSpec.containsTupleVariable(letVariable
                .getId());

        // Tuple sizes default to 1 when a variable's input operator has no projection
        // specification. Otherwise getTupleSize(true) decides them.
        int leftTupSize = 1;
        int rightTupSize = 1;
        QgmProjectionSpecification spec1 = forVariable.getInput()
                .getProjectionSpecification();
        if (spec1 != null)
            leftTupSize = spec1.getTupleSize(true);
        QgmProjectionSpecification spec2 = letVariable.getInput()
                .getProjectionSpecification();
        if (spec2 != null)
            rightTupSize = spec2.getTupleSize(true);

        PalDependentHashJoinOperator hashJoinOp = new PalDependentHashJoinOperator(
                context, tupVars, isForJoin, isGeneralComparison, leftComp
                        .transform(context, (PalTupleGenerator) null), rightComp.transform(context,
                        (PalTupleGenerator) null), returnFor, returnLet, leftTupSize,
                rightTupSize);

        PalAbstractOperator returnOperator = null;
        returnOperator = hashJoinOp;
        // The matcher required a projection specification, so the project wrapper is always added
        // and DdoCpCs and tuple sort may follow it.
        if (projSpec != null) {
            returnOperator = new PalProjectOperator(context, projSpec,
                    returnOperator, hashJoinOp, true);

            if ((projSpec.getContextSize()) || projSpec.getContextPosition()
                    || projSpec.getDistinctDocOrder()) {
                returnOperator = new PalDdoCpCsOperator(context, projSpec,
                        returnOperator);
            }
            if (projSpec.hasOutputOrdering()) {
                returnOperator = new PalTupleSortOperator(context,
                        returnOperator, projSpec.getOutputOrdering());
            }

        }
        if (returnOperator == null)
            throw new XTCexception(
                    "SelectTransformationPattern [transform] could not transform select");
        // The plan is added first and the hash join is registered as tuple generator afterwards,
        // the reverse of the merge pattern's order.
        selectOp.addPlan(returnOperator, this.getClass()
                .getSimpleName());
        selectOp.addTupleGenerator(hashJoinOp);
    }
}
