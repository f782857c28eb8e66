/*
 * Plan node that adds no state to AbstractPlan: the package-private constructor hands the plan
 * number, sorting spec, projection spec and expression up, clone defers to AbstractPlan and
 * returns null if that throws StateCreationException, and accept dispatches to the visitor's
 * overload for this class.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class Quantified extends AbstractPlan {
    Quantified(int plannrIn, QgmSortingSpecification sortingSpecIn, 
            QgmProjectionSpecification projectionSpecIn, QgmExpression expressionIn)
            throws StateCreationException {
        super(plannrIn, sortingSpecIn, projectionSpecIn, expressionIn);
    }
    
    public Plan clone() {
        Plan plan = null;
        try {
            plan = super.clone(this);
        } catch(StateCreationException e) {
            plan = null;
        }
        return plan;
    }
    
    /**
     * Always false; as an overload taking Plan it does not replace Object.equals.
     */
    public boolean equals(Plan p) {
        return false;
    }    

    public void accept(PlanVisitor visitor) throws VisitorException {
        visitor.visit(this);
    }
}
