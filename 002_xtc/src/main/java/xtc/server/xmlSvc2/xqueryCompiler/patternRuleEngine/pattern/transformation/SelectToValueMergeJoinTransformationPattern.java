/*
 * Rewrites a QGM select into a PAL dependent merge join plan when the select joins one independent
 * for-tuple-variable with one dependent let-tuple-variable through a single comparison. The
 * constructor builds a one-node pattern whose programmed matcher checks the select. transform,
 * called for a match, reads the same facts again to wire the join. The two must agree: transform
 * relies on the matcher having proved exactly two tuple variables, a comparison predicate, and
 * exactly two references lying under different operands. The join is then wrapped in projection,
 * context/document-order handling and output sorting, as the select's projection specification
 * requires.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentMergeJoinOperator;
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

/**
 * Maps a selection operator to a value dependent merge join.
 * Process:
 * 1. check: select has no sorting specification
 * 2. check: select has two tuple variables: a for-tuple-variable and a let-tuple-variable
 * 3. check: a predicate exists
 * 4. check: the predicate is a value comparison
 * 5. check: the predicate refers to two different tuple variables
 * 6. check: the two references lie in different operands of the comparison
 * 7. check: one reference is to a let-tuple-variable fed by a tuple variable reference, the other to a for-tuple-variable
 * 8. create a new dependent merge join tuple generator op
 */
public class SelectToValueMergeJoinTransformationPattern extends AbstractPattern implements Pattern {



    /**
     * Query context passed to every PAL operator and input transformation this pattern creates.
     */
    private XTCxqueryContext context;



    /**
     * Registers a single pattern node for QgmSelectOp with the programmed matcher below, so only
     * selects the matcher accepts reach transform.
     */
    public SelectToValueMergeJoinTransformationPattern(XTCxqueryContext context) {

        this.context = context;



        // Define the matchable: QgmSelectOp  

        // Define the matcher. What to match exactly of the above expression. 

        ProgrammedMatcher matcher = new ProgrammedMatcher() {

            // Returns true only when every check passes, and each failed check returns false at
            // once. The order matters: the size check must come before get(0) and get(1), and the
            // null check before getExpression.
            public boolean match(PatternNodeHit hit) {

                // The cast relies on the pattern node having been declared for QgmSelectOp.
                QgmSelectOp selectOp = (QgmSelectOp) hit.getHitMatchable();

                try {



                    // check: select has no sorting specification

                    if (selectOp.getSortingSpecification() != null) {

                        // A select that must sort its tuples is never rewritten by this pattern.
                        return false;

                    }



                    // check: select has two tuple variables: a for-tuple-variable and a let-tuple-variable

                    ArrayList tupleVariables = selectOp.getTupleVariables();

                    // Exactly two variables are required, which also keeps the get(0) and get(1)
                    // below in range.
                    if (tupleVariables.size() != 2)

                        return false;

                    QgmTupleVariable tv1 = (QgmTupleVariable) tupleVariables.get(0);

                    QgmTupleVariable tv2 = (QgmTupleVariable) tupleVariables.get(1);



                    // check: either tv1 is an independent for-tuple-variable and tv2 a dependent let-tuple-variable, or tv1 is a dependent let-tuple-variable and tv2 an independent for-tuple-variable

                    if (tv1.isFor())  {

                        // Accepted orders are [independent for, dependent let] and [dependent let,
                        // independent for]; for example, [dependent for, dependent let] is
                        // rejected right here.
                        if (tv1.isDependent())

                            return false;



                        if (!(tv2.isLet() && tv2.isDependent()))

                            return false;

                    } else {

                        // This branch mirrors the first with the roles swapped: tv1 must be a
                        // dependent let and tv2 an independent for.
                        if (!tv1.isLet())

                            return false;

                        if (!(tv2.isFor() && !tv2.isDependent()))

                            return false;

                        if (!tv1.isDependent())

                            return false;

                    }



                    // check: a predicate exists

                    QgmExpression predicate = selectOp.getPredicate();

                    // Without a predicate there is nothing to join on.
                    if (predicate == null)

                        return false;



                    // check: the predicate is a value comparison

                    if (!(predicate.getExpression() instanceof XTCxqueryComparisonExpr))

                        return false;



                    XTCxqueryComparisonExpr comparisonExpr = (XTCxqueryComparisonExpr) predicate.getExpression();

                    // comparison methods 10 and 4 are not supported

                    if (comparisonExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON)

                        return false;

                    if (comparisonExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON)

                        return false;

                    // Besides the two rejected comparison methods, node comparisons are excluded,
                    // so only comparisons by the remaining methods pass.
                    if (comparisonExpr.isNodeComparison()) {

                        return false;

                    }



                    // check: predicate refers to two different tuple variables

                    HashSet tupleVarIds = new HashSet();

                    // Ids go into a set, so repeated references to one variable count once; for
                    // example, two references to $a give a set of size 1 and the select is
                    // rejected.
                    ArrayList tupleVarRefs = predicate.getTupleVariableRefs();

                    for (Iterator it = tupleVarRefs.iterator(); it.hasNext(); ) {

                        QgmTupleVariableRef tupleRef = (QgmTupleVariableRef) it.next();

                        tupleVarIds.add(tupleRef.getTupleVariable().getId());

                    }



                    if (tupleVarIds.size() < 2) {

                        return false;

                    }



                    // check: the two references lie in different operands of the comparison

                    tupleVarRefs = predicate.getTupleVariableRefs();

                    // Together with the set check, this requires exactly two references, each to a
                    // different variable, and it keeps get(0) and get(1) valid.
                    if (tupleVarRefs.size() != 2)

                        return false;



                    QgmOperator tv1_parent = null;

                    QgmOperator tv2_parent = null;



                    // From each reference, the loop climbs parents until it reaches the node whose
                    // parent is the comparison itself, which is the root of the operand holding
                    // that reference.
                    tv1_parent = (QgmOperator) ((QgmTupleVariableRef) tupleVarRefs.get(0)).getParent();

                    while (tv1_parent.getParent() != comparisonExpr)

                        tv1_parent = (QgmOperator) tv1_parent.getParent();



                    tv2_parent = (QgmOperator) ((QgmTupleVariableRef) tupleVarRefs.get(1)).getParent(); 

                    while (tv2_parent.getParent() != comparisonExpr)

                        tv2_parent = (QgmOperator) tv2_parent.getParent();



                    // If both references sit under the same operand root, as in $a + $b < 5, the
                    // predicate cannot be split into left and right join inputs.
                    if (tv1_parent == tv2_parent)

                        return false;



                    // check: one of the tuple variables is a let-tuple variable and the other a for-tuple variable

                    int idx = 0;

                    // qualified becomes true when one reference is to a let variable whose input
                    // is itself a tuple variable reference, and the other reference (index 1 -
                    // idx) is to a for variable; for example, references [for $a, let $b] set it
                    // at idx 1.
                    boolean qualified = false;

                    for (Iterator it = tupleVarRefs.iterator(); it.hasNext(); ) {

                        QgmTupleVariableRef tupleVarRef = (QgmTupleVariableRef) it.next();

                        QgmTupleVariable tupleVar = tupleVarRef.getTupleVariable();



                        if (tupleVar.isLet() && tupleVar.getInput() instanceof QgmTupleVariableRef) {

                            if (((QgmTupleVariableRef) tupleVarRefs.get(1 - idx)).getTupleVariable().isFor()) {

                                qualified = true;

                            }

                        }

                        idx++;

                    }



                    return qualified;



                } catch (XTCexception e) {

                    // An XTCexception raised while inspecting the select only means no match, so
                    // the matcher never propagates it.
                    return false;

                }

            }

        };

        patternRoot = new PatternNode("QgmSelectOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);

        patternNodes = exposePatternNodes();

    }



    /**
     * Builds the dependent merge join from a matched select by re-reading its variables and
     * references. It depends on the matcher's checks for every cast and index it uses.
     */
    public void transform(Match match) throws XTCexception {



        QgmSelectOp selectOp = (QgmSelectOp) match.getMatchNode().getHit().getHitMatchable();

        ArrayList tupleVariables = selectOp.getTupleVariables();

        QgmExpression predicate = selectOp.getPredicate();

        boolean reverseComparison = false;

        XTCxqueryComparisonExpr comparisonExpr = (XTCxqueryComparisonExpr) predicate.getExpression();

        if (comparisonExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON) {

            reverseComparison = true;

        }



        // lazyLeft is true when the select's first tuple variable is a for variable. lazyRight is
        // true when the predicate's first reference is to a for variable. Both reflect list
        // positions and are handed to the join as computed.
        boolean lazyLeft = ((QgmTupleVariable) tupleVariables.get(0)).isFor() ? true: false;



        ArrayList tupleVariableRefs = predicate.getTupleVariableRefs();



        boolean lazyRight = ((QgmTupleVariableRef) tupleVariableRefs.get(0)).getTupleVariable().isFor();



                    // For a matched select, leftRef is the reference to the for variable and
                    // rightRef the other, whatever their order in the predicate. forVar and letVar
                    // are picked the same way from the select's variable list.
                    QgmTupleVariableRef leftRef = ((QgmTupleVariableRef) tupleVariableRefs.get(0)).getTupleVariable().isFor() ? (QgmTupleVariableRef) tupleVariableRefs.get(0)

                            : (QgmTupleVariableRef) tupleVariableRefs.get(1);



                            QgmTupleVariableRef rightRef = ((QgmTupleVariableRef) tupleVariableRefs.get(0)).getTupleVariable().isFor() ? (QgmTupleVariableRef) tupleVariableRefs.get(1)

                                    : (QgmTupleVariableRef) tupleVariableRefs.get(0);



                                    QgmTupleVariable forVar = ((QgmTupleVariable) tupleVariables.get(0)).isFor() ? (QgmTupleVariable) tupleVariables.get(0)

                                            : (QgmTupleVariable) tupleVariables.get(1);



                                            QgmTupleVariable letVar = ((QgmTupleVariable) tupleVariables.get(0)).isFor() ? (QgmTupleVariable) tupleVariables.get(1)

                                                    : (QgmTupleVariable) tupleVariables.get(0);



                                                    // get the ancestor QgmOperator of each reference whose parent is the comparison expression

                                                    QgmOperator forParOp = null;

                                                    QgmOperator letParOp = null;



                                                    // The same climb as in the matcher finds each
                                                    // operand root; the for side's root and the let
                                                    // side's root become the two join inputs.
                                                    forParOp = (QgmOperator) leftRef.getParent();

                                                    while (forParOp.getParent() != comparisonExpr)

                                                        forParOp = (QgmOperator) forParOp.getParent();



                                                    letParOp = (QgmOperator) rightRef.getParent(); 

                                                    while (letParOp.getParent() != comparisonExpr)

                                                        letParOp = (QgmOperator) letParOp.getParent();



                                                    //create the input expression for left and right side (left: for-tuple, right: let-tuple)

                                                    QgmExpression leftInput = new QgmExpression(forParOp);

                                                    // Each operand subtree is wrapped as its own
                                                    // expression so that it can be transformed
                                                    // separately into a PAL input below.
                                                    QgmExpression rightInput = new QgmExpression(letParOp);



                                                    // check whether the for and let tuple variables are delivered by the projection

                                                    QgmProjectionSpecification projSpec = selectOp.getProjectionSpecification();

                                                    // These flags tell the join whether each variable
                                                    // must be delivered, depending on whether the
                                                    // select's projection contains that variable's id.
                                                    boolean shouldDeliverForVar = projSpec.containsTupleVariable(forVar.getId());

                                                    boolean shouldDeliverLetVar = projSpec.containsTupleVariable(letVar.getId());



                                                    // Both eager tuple sizes default to 1 and are
                                                    // replaced by getTupleSize(true) only when the
                                                    // variable's input carries a projection
                                                    // specification.
                                                    int letEagerSize = 1;

                                                    int forEagerSize = 1;



                                                    QgmProjectionSpecification forProjSpec = forVar.getInput().getProjectionSpecification();

                                                    if (forProjSpec != null) {

                                                        forEagerSize = forProjSpec.getTupleSize(true);

                                                    }



                                                    QgmProjectionSpecification letProjSpec = letVar.getInput().getProjectionSpecification();

                                                    if (letProjSpec != null) {

                                                        letEagerSize = letProjSpec.getTupleSize(true);

                                                    }





                                                    // Each operand is transformed with no outer tuple
                                                    // generator, and the resulting operators become the
                                                    // join's left and right inputs together with the
                                                    // comparison method.
                                                    PalDependentMergeJoinOperator dd = new PalDependentMergeJoinOperator(context, tupleVariables, lazyLeft, lazyRight, comparisonExpr.getComparisonMethod(), 

                                                            leftInput.transform(context, (PalTupleGenerator) null), rightInput.transform(context, (PalTupleGenerator) null),

                                                            shouldDeliverForVar, shouldDeliverLetVar, forEagerSize, letEagerSize);



                                                    // add project operator (and, maybe, apply duplicate elimination) if necessary

                                                    PalAbstractOperator parentOp = dd;

                                                    // Wrappers stack from the inside out: the projection
                                                    // over the join,
                                                    // context-size/position/document-order handling over
                                                    // the projection, and the output sort outermost.
                                                    // Reordering them changes which operator sees
                                                    // projected or deduplicated tuples.
                                                    if (projSpec != null) {

                                                        parentOp = new PalProjectOperator(context, projSpec, parentOp, dd, true);



                                                        if (projSpec.getContextSize() || projSpec.getContextPosition() || projSpec.getDistinctDocOrder()) {

                                                            parentOp = new PalDdoCpCsOperator(context, projSpec, parentOp);

                                                        }



                                                        if (projSpec.hasOutputOrdering()) {

                                                            parentOp = new PalTupleSortOperator(context, parentOp, projSpec.getOutputOrdering());

                                                        }

                                                    }



                                                    if (parentOp != null) {

                                                        // The outermost wrapper is registered as the plan,
                                                        // labelled with this class's simple name, while the
                                                        // join itself is registered as the select's tuple
                                                        // generator.
                                                        selectOp.addPlan(parentOp, getClass().getSimpleName());

                                                        selectOp.addTupleGenerator(dd);

                                                    } else {

                                                        throw new XTCexception("SelectTransformationPattern [transform] could not transform select");

                                                    }

    }





}
