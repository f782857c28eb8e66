/*
 * Plan node for a split operation that stores a QgmSplitOp.SplitMode beside the AbstractPlan
 * state. Both come from the package-private constructor, and the mode has only a getter. clone
 * returns null instead of throwing when the inherited clone fails, equals(Plan) returns false for
 * every argument, and accept dispatches to the visitor's Split overload.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/**
 * Plan node for split logical operator. Replacement of the QGM SplitOp.
 */
public class Split extends AbstractPlan {
    
    /**
     * Set once in the constructor; with no setter, a node's mode can change only by building a new
     * node.
     */
    private QgmSplitOp.SplitMode splitMode;
    
    Split(int planNr, QgmSortingSpecification sortingSpecIn, 
            QgmProjectionSpecification projectionSpecIn,
            QgmExpression expressionIn,
            QgmSplitOp.SplitMode splitModeIn) 
    throws StateCreationException {
        super(planNr, sortingSpecIn, projectionSpecIn, expressionIn);
        
        splitMode = splitModeIn;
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

    public boolean equals(Plan p) {
        return false;
    }    

    public void accept(PlanVisitor visitor) throws VisitorException {
        visitor.visit(this);
    }

    /**
     * @return Returns the splitMode.
     */
    public QgmSplitOp.SplitMode getSplitMode() {
        return splitMode;
    }
}
