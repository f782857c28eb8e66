package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.structJoinMappingPattern;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalNavTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Abstract class for mapping structural join to navigational tree.
 * Subclasses need to impose the proper constraints.
 * 
 * <p><b>Mapping</b>:
 * <ul><li> create navigational tree operator from axis information, context and input variables
 *     <li> attach projection specification to navigational tree operator
 *     <li> if projection specification contains context size or context position,
 *          attach ddo operator
 *     <li> attach sort operator if the output ordering is not completely provided by a single
 *          tuple variable
 *     <li> set output ordering of the inputs to the projection mask of their predicate variables
 * </p>
 */
public abstract class StructJoinToNavTreePattern extends AbstractPattern implements Pattern {

    /** context object */
    protected XTCxqueryContext context;
    
    /**
     * If set to true, the navigational tree operator uses the element index
     */
    private boolean useElementIndex;
    
    
    /**
     * Constructor.
     * @param context context object
     * @param useElementIndex if set to true, use element index
     */
    public StructJoinToNavTreePattern(XTCxqueryContext context, boolean useElementIndex) {
        this.context = context;
        this.useElementIndex = useElementIndex;
        
    }
 

    /**
     * Mapping as described in class description
     * @throws XTCexception any exception raised from context
     */
    @Override
    public void transform(Match m) throws XTCexception {
        QgmStructuralJoinOp structJoinOp = (QgmStructuralJoinOp)m.getMatchNode().getHit().getHitMatchable();
        QgmProjectionSpecification projSpec = structJoinOp.getProjectionSpecification();
        
        QgmExpression predicate = structJoinOp.getPredicate();
        // Subclasses guarantee an axis predicate and two tuple variables, so these casts and
        // indexes assume their matchers ran first.
        int axis = ((QgmAxisPredicate)predicate.getExpression()).getAxis();
        ArrayList tupleVariables = structJoinOp.getTupleVariables();
        QgmTupleVariable rightTupleVariable = (QgmTupleVariable) tupleVariables.get(1);
        QgmTupleVariable leftTupleVariable = (QgmTupleVariable) tupleVariables.get(0);
        ArrayList axisTupleVariableRefs = predicate.getTupleVariableRefs();
        QgmTupleVariableRef rightPredVar = (QgmTupleVariableRef) axisTupleVariableRefs.get(1);
        // Predicate variable refs are taken in the same order, left at index 0 and right at index
        // 1, matching the tuple variables.
        QgmTupleVariableRef leftPredVar = (QgmTupleVariableRef) axisTupleVariableRefs.get(0);
        
        // get output information of input operator
        boolean rightTupleVarOutput = projSpec.containsTupleVariable(rightTupleVariable.getId());
        boolean leftTupleVarOutput = projSpec.containsTupleVariable(leftTupleVariable.getId());
        
        // determine proper input ordering
        int rightTupleVarInputOrderingIndex = 1;
        int leftTupleVarInputOrderingIndex = 1;
        QgmProjectionSpecification innerInputProjSpec = rightTupleVariable.getInput().getProjectionSpecification();
        if (innerInputProjSpec != null) {
            // With no projection specification the input tuple has size 1, so ordering index 1
            // refers to the single item; otherwise it is the full tuple size.
            rightTupleVarInputOrderingIndex = innerInputProjSpec.getTupleSize(true);
        }
        QgmProjectionSpecification outerInputProjSpec = leftTupleVariable.getInput().getProjectionSpecification();
        if (outerInputProjSpec != null) {
            leftTupleVarInputOrderingIndex = outerInputProjSpec.getTupleSize(true);
        }
        
        // the sort can be omitted if the output ordering is completely provided by a single tuple variable
        boolean doOrderwiseOperation = false;
        
        // Sorting is assumed needed until one tuple variable alone is shown to supply the whole
        // output ordering.
        boolean doSort = true;
        
        // When only the right variable is output, the tree runs orderwise on the right side, and
        // its ordering may make the sort unnecessary.
        if (rightTupleVarOutput && !leftTupleVarOutput) {
            doOrderwiseOperation = true;
            if (projSpec.hasOutputOrdering()) {
                if (StructJoinToStackTreePattern.orderingReferencesCompletely(projSpec.getOutputOrdering(), projSpec.getOutputExpressions(), rightTupleVariable, rightTupleVarInputOrderingIndex)) {
                    doSort = false;    // all ordering provided by right variable
                }
            }
        } else if (!rightTupleVarOutput && leftTupleVarOutput) {
            doOrderwiseOperation = false;
            if (projSpec.hasOutputOrdering()) {
                if (StructJoinToStackTreePattern.orderingReferencesCompletely(projSpec.getOutputOrdering(), projSpec.getOutputExpressions(), leftTupleVariable, leftTupleVarInputOrderingIndex)) {
                    doSort = false;    // all ordering provided by left variable
                }
            }
        } else {
            // Both or neither variable is output: the sort is dropped only if ordering references
            // do not overlap and exactly one variable covers the ordering completely; otherwise
            // sorting stays on and doOrderwiseOperation stays false.
            if (projSpec.hasOutputOrdering()) {
                // copy ordering indices of first different tuple variable
                if (!StructJoinToStackTreePattern.orderingReferencesOverlap(projSpec.getOutputOrdering(), projSpec.getOutputExpressions())) {
                    boolean completeOuter = StructJoinToStackTreePattern.orderingReferencesCompletely(projSpec.getOutputOrdering(), projSpec.getOutputExpressions(), rightTupleVariable, rightTupleVarInputOrderingIndex);
                    boolean completeInner = StructJoinToStackTreePattern.orderingReferencesCompletely(projSpec.getOutputOrdering(), projSpec.getOutputExpressions(), leftTupleVariable, leftTupleVarInputOrderingIndex);
                    if (completeOuter && !completeInner) {
                        doOrderwiseOperation = true;
                        doSort = false;
                    } else if (completeInner && !completeOuter) {
                        doOrderwiseOperation = false;
                        doSort = false;
                    }
                }
            }
        }
        
        // now create new navigational tree operator
        PalNavTreeOperator navTreeOp = new PalNavTreeOperator(context, tupleVariables, axis,
                                                              rightTupleVariable.isOuter(), rightTupleVarOutput, leftTupleVarOutput, rightPredVar.getProjectionMask(),
                                                              doOrderwiseOperation, useElementIndex);
        

        // attach projection; check for context size or context position
        PalAbstractOperator outputOp = navTreeOp;
        // A projection is always attached, unlike the access mapping, because the join's
        // projection specification is read unconditionally above.
        outputOp = new PalProjectOperator(context, projSpec, navTreeOp, navTreeOp, true);
        if (projSpec.getContextSize() || projSpec.getContextPosition()) {
            outputOp = new PalDdoCpCsOperator(context, projSpec, outputOp);
        }
        
        // add sort operator if needed; otherwise output is ordered or order is not needed
        if (doSort && projSpec.hasOutputOrdering()) {
            outputOp = new PalTupleSortOperator(context, outputOp, projSpec.getOutputOrdering());
        }
        
        
        // add plan with descriptor to node
        structJoinOp.addPlan(outputOp, this.getClass().getSimpleName());
        // The navigational tree, not the projected top operator, is registered as tuple generator.
        structJoinOp.addTupleGenerator(navTreeOp);
        
        // change ordering of inputs
        if (innerInputProjSpec != null) {
            innerInputProjSpec.setOutputOrdering(new int[] {rightPredVar.getProjectionMask()});
        }
        if (outerInputProjSpec != null) {
            outerInputProjSpec.setOutputOrdering(new int[] {leftPredVar.getProjectionMask()});
        }
        
    }
}
