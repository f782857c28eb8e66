/*
 * Maps a structural join whose implementation is NavTree onto a PalNavTreeOperator, then wraps it
 * in a projection, an optional DdoCpCs operator and an optional tuple sort. Before building the
 * operator it works out which side is emitted first and whether the requested output ordering is
 * already satisfied, so the sort is added only when needed. Both children must already be
 * translated: their operators are popped from the context stack, set as the NavTree inputs, and
 * the top wrapper is pushed back in their place.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalNavTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.structJoinMappingPattern.StructJoinToStackTreePattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class NavTreePattern extends AbstractStructJoinPattern {

    @Override
    protected void translate(Plan plan, TranslationContext ctx, ArrayList<Plan> children) throws TranslationException {
        if (plan.isTranslated()) return;
        StructuralJoin structuralJoin = (StructuralJoin) plan;
        ArrayList<Plan> joinChildren = structuralJoin.getChildren();


        // Returning without the translated flag leaves other implementations and index-scan inputs
        // to other patterns.
        if (structuralJoin.getImplementation().getOperatorType() != PhysicalOperator.NavTree) return;
        // content or CAS index scan as input is not mapped here
        if (TranslatorHelp.isIndexAccess(joinChildren.get(0), PhysicalOperator.ContentIndexScan)
                || TranslatorHelp.isIndexAccess(joinChildren.get(1), PhysicalOperator.ContentIndexScan)
                || TranslatorHelp.isIndexAccess(joinChildren.get(0), PhysicalOperator.CasIndexScan)
                || TranslatorHelp.isIndexAccess(joinChildren.get(1), PhysicalOperator.CasIndexScan))
            return;

        // The two child operators are popped below, so with fewer than two on the stack the
        // children are not yet translated and the join is left for later.
        if (ctx.getSize() < 2)
            return;

        try {

            QgmProjectionSpecification projectionSpecification = structuralJoin.getProjectionSpecification();
            QgmExpression predicate = structuralJoin.getPredicate();
            QgmAxisPredicate axisPredicate = (QgmAxisPredicate) predicate.getExpression();

            // first determine the axis we are mapping
            int axis = axisPredicate.getAxis();

            // get tuple variables in (correct) order of predicate
            ArrayList<QgmTupleVariable> tupleVariables = structuralJoin.getTupleVariables();
            // Both the tuple variable list and the predicate's variable references are read with
            // index 1 as root and index 0 as sub.
            QgmTupleVariable rootTupleVariable = tupleVariables.get(1);
            QgmTupleVariable subTupleVariable = tupleVariables.get(0);


            // determine referenced tupleVariables
            ArrayList<QgmTupleVariableRef> tupleVariableRefs = predicate.getTupleVariableRefs();
            QgmTupleVariableRef rootRef = tupleVariableRefs.get(1);
            QgmTupleVariableRef subRef = tupleVariableRefs.get(0);


            // check, which tuple variables are output
            boolean prodRoot = projectionSpecification.containsTupleVariable(rootTupleVariable.getId());
            boolean prodSub = projectionSpecification.containsTupleVariable(subTupleVariable.getId());

            // determine whether the output still has to be sorted
            boolean rootFirst = false;
            boolean sorting = true; // assume sorting is required
            // A size of 1 is used when an input has no projection specification; otherwise it is
            // that input's tuple size, which the ordering checks use to decide whether the
            // ordering covers all of a variable's columns.
            int rootSize = 1;
            int subSize = 1;

            QgmProjectionSpecification proj = rootTupleVariable.getInput().getProjectionSpecification();
            if (proj != null)
                rootSize = proj.getTupleSize(true);

            proj = subTupleVariable.getInput().getProjectionSpecification();
            if (proj != null)
                subSize = proj.getTupleSize(true);

            // two cases: only one or both tuple variables are output

            if (prodSub && !prodRoot) {
                rootFirst = false;

                if (projectionSpecification.hasOutputOrdering()) {
                    // check output ordering only on this
                    if (StructJoinToStackTreePattern.orderingReferencesCompletely(projectionSpecification.getOutputOrdering(), projectionSpecification.getOutputExpressions(), subTupleVariable, subSize))
                        sorting = false;
                }

            } else if (prodRoot && !prodSub) {
                // Mirror case: root first, and sorting is dropped when the ordering fully covers
                // the root variable.
                rootFirst = true;

                if (projectionSpecification.hasOutputOrdering()) {
                    // check output ordering only on this
                    if (StructJoinToStackTreePattern.orderingReferencesCompletely(projectionSpecification.getOutputOrdering(), projectionSpecification.getOutputExpressions(), rootTupleVariable, rootSize))
                        sorting = false;
                }

            } else {
                // Also reached when neither variable is output. The defaults (sub first, sorting
                // needed) change only if the ordering references do not overlap and exactly one
                // side is fully covered; for example, root covered and sub not gives rootFirst
                // true and sorting false, while both or neither covered keeps the defaults.
                rootFirst = false;

                if (projectionSpecification.hasOutputOrdering()) {
                    // only if the ordering references do not overlap
                    if (!StructJoinToStackTreePattern.orderingReferencesOverlap(projectionSpecification.getOutputOrdering(), projectionSpecification.getOutputExpressions())) {
                        boolean rootOrdered = StructJoinToStackTreePattern.orderingReferencesCompletely(projectionSpecification.getOutputOrdering(), projectionSpecification.getOutputExpressions(), rootTupleVariable, rootSize);
                        boolean subOrdered = StructJoinToStackTreePattern.orderingReferencesCompletely(projectionSpecification.getOutputOrdering(), projectionSpecification.getOutputExpressions(), subTupleVariable, subSize);
                        // check for an alternative
                        if (rootOrdered && !subOrdered) {
                            rootFirst = true;
                            sorting = false;
                        } else if (subOrdered && !rootOrdered) {
                            rootFirst = false;
                            sorting = false;
                        }
                    }
                }
            }

            // Whether the join is outer is taken from the root tuple variable alone.
            boolean outer = rootTupleVariable.isOuter();

            boolean ei = structuralJoin.isElementIndexAvailable();
            PalNavTreeOperator pNavTree = new PalNavTreeOperator(ctx.getXQueryContext(), tupleVariables, axis, outer, prodRoot, prodSub, rootRef.getProjectionMask(), rootFirst, ei);
            // The projection always wraps the NavTree operator, which is passed both as input and
            // as tuple generator.
            PalAbstractOperator father = new PalProjectOperator(ctx.getXQueryContext(), projectionSpecification, pNavTree, pNavTree, true);

            // Only context size or position triggers DdoCpCs here; distinct document order is not
            // checked, unlike in the access pattern.
            if (projectionSpecification.getContextSize() ||
                    projectionSpecification.getContextPosition()) {
                father = new PalDdoCpCsOperator(ctx.getXQueryContext(), projectionSpecification, father);
            }
            // The sort is added only when an ordering is requested and the analysis above did not
            // find it already met.
            if (sorting && projectionSpecification.hasOutputOrdering()) {
                father = new PalTupleSortOperator(ctx.getXQueryContext(), father, projectionSpecification.getOutputOrdering());
            }

            // top node is now to replace children
            PalOperator in2 = ctx.pop();
            PalOperator in1 = ctx.pop();
            pNavTree.setInputOperators(new PalOperator[]{
                    in1,
                    in2
            });

            ctx.push(father);
            plan.setTranslated(true);

        } catch (XTCexception e) {
            // Construction failures are rethrown as TranslationException with the cause kept.
            throw new TranslationException("Error while mapping a Structural Join operator to a physical NavTree operator", e);
        }
    }
}
