/*
 * Turns a matched QGM select into a PAL plan by choosing one of three ways to build its core. The
 * first is a fused eager sort-and-project, used when every reference in the projection is covered
 * by the sorting specification. The second is an eager generator with select and projection, used
 * when a for variable follows the first tuple variable. Otherwise a generic generator is used,
 * eager for one variable and lazy for several. useGenericGenerator carries each step's outcome to
 * the next, so exactly one way builds the core. Context, document-order and output-sort wrappers
 * then go on top, and the result is registered as the plan.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerSelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalLazySelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Transforms a Qgm Select Operator. Based on the projectionSpec. 
 * 
 */
public class SelectTransformationPattern extends AbstractPattern implements Pattern {




    /**
     * Query context passed to every PAL operator built for the select.
     */
    private XTCxqueryContext context;


    /**
     * Registers one pattern node for QgmSelectOp, passing null where a programmed matcher could
     * narrow the match.
     */
    public SelectTransformationPattern(XTCxqueryContext context) {

        this.context = context;


        // Define the matchable: QgmSelectOp  
        patternRoot = new PatternNode("QgmSelectOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null);
        patternNodes = exposePatternNodes();
    }

    public void transform(Match match) throws XTCexception {

        QgmSelectOp selectOp = (QgmSelectOp) match.getMatchNode().getHit().getHitMatchable();

        QgmExpression predicate = null;
        QgmSortingSpecification sortingSpec = null;
        QgmProjectionSpecification projSpec = null;

        // Each part is read only when present, so the three locals stay null otherwise; later
        // steps test these nulls to decide which operators to add.
        if (selectOp.hasPredicate()) {
            predicate = selectOp.getPredicate();
        }
        if (selectOp.hasSortingSpecification()) {
            sortingSpec = selectOp.getSortingSpecification();
        }
        if (selectOp.hasProjectionSpecification()) {
            projSpec = selectOp.createAndGetProjectionSpecification();
        }


        ArrayList tupleVariables = selectOp.getTupleVariables();

        PalAbstractOperator parentOp = null;

        boolean canUseSort = true;
        boolean useGenericGenerator = true;

        PalAbstractTupleGenerator tupleGenerator = null;


        if (sortingSpec != null) {
            // The fused sort is allowed only if every tuple variable reference in every output
            // expression appears in the sorting specification. One missing reference sets
            // canUseSort to false; the break leaves only the inner loop, so the outcome stays
            // false.
            ArrayList outputExpressions = projSpec.getOutputExpressions();
            ArrayList tupleVars = new ArrayList();
            for (Iterator it = outputExpressions.iterator(); it.hasNext(); ) {
                QgmExpression currLine = (QgmExpression) it.next();
                ArrayList references = currLine.getTupleVariableRefs();
                for (Iterator it2 = references.iterator(); it2.hasNext(); ) {
                    QgmTupleVariableRef tupleVarRef = (QgmTupleVariableRef) it2.next();
                    if (!sortingSpec.containsTupVarRef(tupleVarRef)) {
                        canUseSort = false;
                        break;
                    } else {
                        tupleVars.add(tupleVarRef.getTupleVariable());
                    }
                }
            }

            // On success the referenced variables are switched to the FOR quantifier before the
            // eager generator is built. The sort-project operator then sorts and projects in one
            // step over the optional select.
            if (canUseSort) {
                useGenericGenerator = false;

                for (Iterator it = tupleVars.iterator(); it.hasNext(); ) {
                    QgmTupleVariable currentVar = (QgmTupleVariable) it.next();
                    currentVar.setQuantifier(QgmTupleVariable.Quantifier.FOR);
                }

                tupleGenerator = new PalEagerSelectTupleGenerator(context, tupleVariables);
                selectOp.addTupleGenerator(tupleGenerator);
                parentOp = tupleGenerator;

                if (predicate != null && parentOp != null) {
                    parentOp = new PalSelectOperator(context, predicate, parentOp, tupleGenerator, true, tupleVariables);
                }

                parentOp = new PalSortProjectOperator(context, sortingSpec, projSpec, parentOp, tupleGenerator, true);
            }
        }

        //create a projection operator on top of an eager tuple generation if a for tuple variable
        // exists beyond the first tuple variable
        boolean hasFor = false;

        // The scan starts at index 1, so a for variable in first position does not count: [for,
        // let] leaves hasFor false, while [let, for] sets it.
        for (int i = 1; i < tupleVariables.size(); i++) {
            if (((QgmTupleVariable) tupleVariables.get(i)).isFor()) {
                hasFor = true;
                break;
            }
        }
        // This branch runs only when the sort branch has not already built a plan, so a fused
        // sort is kept.
        if (hasFor && useGenericGenerator) {
            useGenericGenerator = false;
            tupleGenerator = new PalEagerSelectTupleGenerator(context, tupleVariables);
            selectOp.addTupleGenerator(tupleGenerator);
            parentOp = tupleGenerator;


            boolean eager = true;
            if (predicate != null && parentOp != null) {
                parentOp = new PalSelectOperator(context, predicate, parentOp, tupleGenerator, eager, tupleVariables);
            }
            if (projSpec != null) {
                parentOp = new PalProjectOperator(context, projSpec, parentOp, tupleGenerator, eager);
            }
        }

        // On the generic path, one variable gives an eager generator and eager operators, and two
        // or more give a lazy generator. An empty list gives no generator, and the predicate and
        // sort steps are then skipped.
        if (useGenericGenerator) {
            tupleGenerator = null;
            boolean eager = false;
            if (tupleVariables.size() == 1) {
                tupleGenerator = new PalEagerSelectTupleGenerator(context, tupleVariables);
                eager = true;
            } else if (!tupleVariables.isEmpty()) {
                tupleGenerator = new PalLazySelectTupleGenerator(context, tupleVariables);
            }
            selectOp.addTupleGenerator(tupleGenerator);
            parentOp = tupleGenerator;

            if (predicate != null && parentOp != null) {
                parentOp = new PalSelectOperator(context, predicate, parentOp, tupleGenerator, eager, tupleVariables);
            }
            // A sorting specification reaching this point means the fused-sort test failed, so
            // sort-project runs without the quantifier change; otherwise a plain projection is
            // added when one exists.
            if (sortingSpec != null && parentOp != null) {
                parentOp = new PalSortProjectOperator(context, sortingSpec, projSpec, parentOp, tupleGenerator, eager);
            } else if (projSpec != null) {
                parentOp = new PalProjectOperator(context, projSpec, parentOp, tupleGenerator, eager);
            }
        }


        // This wrapper and the output sort below apply whichever path built the core, with the
        // sort outermost.
        if (projSpec != null && (projSpec.getContextSize() || projSpec.getContextPosition() || projSpec.getDistinctDocOrder())) {
            parentOp = new PalDdoCpCsOperator(context, projSpec, parentOp);
        }




        if (projSpec != null && projSpec.hasOutputOrdering()) {
            parentOp = new PalTupleSortOperator(context, parentOp, projSpec.getOutputOrdering());
        }

        // parentOp stays null only if no path produced an operator; that case throws instead of
        // registering a plan.
        if (parentOp != null) {
            selectOp.addPlan(parentOp, getClass().getSimpleName());
        } else {


            throw new XTCexception("SelectTransformationPattern [transform] could not transform select");
        }

    }

}
