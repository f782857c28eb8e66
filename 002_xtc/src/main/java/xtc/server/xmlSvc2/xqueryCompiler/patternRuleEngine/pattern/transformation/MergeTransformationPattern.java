/*
 * Matches any QgmMergeOp below the pattern root and turns it into a physical operator chain. A
 * PalMergeOperator is the tuple generator and is registered on the QGM node through
 * addTupleGenerator before anything wraps it. The chain then gets an optional PalSelectOperator
 * for the predicate and a sort-project or plain project, followed by optional DdoCpCs and
 * tuple-sort wrappers. The finished chain is attached with addPlan. There are two build paths: one
 * when a sorting specification covers every tuple variable reference the projection outputs, and a
 * general one for all other cases.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalMergeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class MergeTransformationPattern extends AbstractPattern implements Pattern {

    private XTCxqueryContext context;

    public MergeTransformationPattern(XTCxqueryContext context) {
        this.context = context;
        // The root matches one QgmMergeOp on the descendant axis with no programmed matcher, so
        // every merge op is accepted here and all checks happen inside transform.
        this.patternRoot = new PatternNode("QgmMergeOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null);
        this.patternNodes = exposePatternNodes();
    }

    @Override
    public void transform(Match match) throws XTCexception {
        
        QgmMergeOp qgm = (QgmMergeOp) match.getMatchNode().getHit().getHitMatchable();
        QgmExpression pred = null;
        QgmSortingSpecification sort = null;
        QgmProjectionSpecification proj = null;
        QgmMergeSpecification spec = null;
        if (qgm.hasPredicate()) pred = qgm.getPredicate();
        if (qgm.hasSortingSpecification()) sort = qgm.getSortingSpecification();
        if (qgm.hasProjectionSpecification()) proj = qgm.createAndGetProjectionSpecification();
        spec = qgm.getMergeSpecification();
        // Predicate, sorting and projection are optional, but a merge op without a merge
        // specification aborts the transformation.
        if (spec == null) throw new XTCexception("No merge specification found");
        ArrayList<QgmTupleVariable> tupVars = qgm.getTupleVariables();
        // Only the first outer tuple variable is recorded. For example, variables [inner, outer,
        // outer] give 1, and no outer variable leaves -1 for PalMergeOperator.
        int outerIndex = -1;
        for (int tvCt=0; tvCt<tupVars.size(); tvCt++) {
            if (tupVars.get(tvCt).isOuter()) {
                outerIndex = tvCt;
                break;
            }
        }

        PalAbstractOperator returnOperator = null;
        PalMergeOperator mergeOp;
        boolean hasAllProjVars = true;
        boolean hasSort = false;
        PalSortProjectOperator sortProject;
        
        if (sort != null) {
            // Checks each tuple variable reference in the projected output expressions against the
            // sort specification. The break leaves only the inner loop, so one uncovered reference
            // clears hasAllProjVars for good.
            ArrayList<QgmExpression> projVars = proj.getOutputExpressions();
            ArrayList<QgmTupleVariable> projTupVars = new ArrayList<QgmTupleVariable>();
            for (QgmExpression expr : projVars) {
                for (QgmTupleVariableRef tupVarRef : expr.getTupleVariableRefs()) {
                    if (!sort.containsTupVarRef(tupVarRef)) {
                        hasAllProjVars = false;
                        break;
                    }
                    projTupVars.add(tupVarRef.getTupleVariable());
                }
            } 
            // In the covered case the chain is merge, then optional select, then sort-project,
            // with the eliminate flag passed as true.
            if (hasAllProjVars) {
                hasSort = true;
                mergeOp = new PalMergeOperator(context, tupVars, spec, outerIndex);
                qgm.addTupleGenerator(mergeOp);
                PalAbstractOperator mergeSelectOp;
                mergeSelectOp = mergeOp;
                if ((pred != null) && (mergeSelectOp != null)) {
                    mergeSelectOp = new PalSelectOperator(context, pred, mergeSelectOp, mergeOp, true, tupVars);
                }
                sortProject = new PalSortProjectOperator(context,
                                                         sort,
                                                         proj,
                                                         mergeSelectOp,
                                                         mergeOp,
                                                         true);
                returnOperator = sortProject;
            }
        }
        // Also reached when a sort exists but does not cover the projection. In that case the
        // sort-project is still built below, only by the general path.
        if (!hasSort) {
            boolean eliminateCoresiteAxis = true;
            mergeOp = new PalMergeOperator(context, tupVars, spec, outerIndex);
            qgm.addTupleGenerator(mergeOp);
            returnOperator = mergeOp;
            if ((pred != null) && (returnOperator != null)) {
                returnOperator = new PalSelectOperator(context, pred, returnOperator, mergeOp, eliminateCoresiteAxis, tupVars);
            }
            // Sort-project and plain project exclude each other: sort-project when a sort exists,
            // otherwise project when a projection exists, otherwise the merge or select stays on
            // top.
            if ((sort != null) && (returnOperator != null)) {
                returnOperator = new PalSortProjectOperator(context, sort, proj, returnOperator, mergeOp, eliminateCoresiteAxis);
            } else {
                if (proj != null) {
                    returnOperator = new PalProjectOperator(context, proj, returnOperator, mergeOp, eliminateCoresiteAxis);
                }
            }
        }

        // Context size, position and distinct document order are handled by one extra wrapper on
        // top of the plan. This wrapper and the output ordering apply only when a projection
        // specification exists.
        if ((proj != null) && ((proj.getContextSize()) || proj.getContextPosition() || proj.getDistinctDocOrder())) {
            returnOperator = new PalDdoCpCsOperator(context, proj, returnOperator);
        }
        // Tuple sort is added last, so output ordering applies to the result of any DdoCpCs
        // wrapper.
        if ((proj != null) && proj.hasOutputOrdering()) {
            returnOperator = new PalTupleSortOperator(context, returnOperator, proj.getOutputOrdering());
        }        
        if (returnOperator == null) throw new XTCexception("SelectTransformationPattern [transform] could not transform select");
        // The plan is registered under this class's simple name.
        qgm.addPlan(returnOperator, this.getClass().getSimpleName());
    }

}
