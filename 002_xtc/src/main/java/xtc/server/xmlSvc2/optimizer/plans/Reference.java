/*
 * Plan node that records one use of a variable. Besides the state AbstractPlan keeps from the plan
 * number, specs and expression, it stores the expression and the tuple variable that contain the
 * use, an integer projection mask and the QGM ID of the operator housing it. Everything is set
 * once by the package-private constructor and read through getters, and no setters exist. clone
 * defers to AbstractPlan and yields null on StateCreationException, and accept dispatches to the
 * visitor's overload for Reference.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Reference is a usage of a variable in the query block.
 */
public class Reference extends AbstractPlan {
    private QgmExpression containingExpression;
    private QgmTupleVariable containingTupleVariable;
    /**
     * Kept as an opaque int; this class only stores and returns it.
     */
    private int projectionMask;
    private int housingOperatorQgmID;
    
    Reference(int planNr, QgmSortingSpecification sortingSpecIn, 
            QgmProjectionSpecification projectionSpecIn,
            QgmExpression expressionIn,
            QgmExpression containingExpressionIn,
            QgmTupleVariable containingTupleVariableIn,
            int projectionMaskIn,
            int housingOperatorQgmIDIn)
    throws StateCreationException {
        super(planNr, sortingSpecIn, projectionSpecIn, expressionIn);
        containingExpression = containingExpressionIn;
        containingTupleVariable = containingTupleVariableIn;
        projectionMask = projectionMaskIn;
        housingOperatorQgmID = housingOperatorQgmIDIn;
    }
    
    /**
     * Returns null rather than throwing when the inherited clone fails, so callers must check the
     * result.
     */
    public Plan clone() {
        Plan plan = null;
        try {
            plan = super.clone(this);
        } catch(StateCreationException e) {
            plan = null;
        }
        return plan;
    }    

    public void accept(PlanVisitor visitor) throws VisitorException {
        visitor.visit(this);
    }

    /**
     * @return Returns the containingExpression.
     */
    public QgmExpression getContainingExpression() {
        return containingExpression;
    }
    /**
     * @return Returns the containingTupleVariable.
     */
    public QgmTupleVariable getContainingTupleVariable() {
        return containingTupleVariable;
    }
    
    public int getProjectionMask() { return this.projectionMask; }
    
    public int getHousingOperatorQgmID() {
        return this.housingOperatorQgmID;
    }
}
