/*
 * Plan node for a select block that holds the list of tuple variables it ranges over. The
 * package-private constructor fills both the AbstractPlan state and the list. The public
 * constructor that takes only a plan number leaves the list null, so getTupleVariables returns
 * null for such nodes. clone yields null instead of throwing on StateCreationException, and accept
 * dispatches to the visitor's Select overload.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Plan node for select logical operator. Replacement of the QGM SelectOp.
 */
public class Select extends AbstractPlan {
    private ArrayList<QgmTupleVariable> tupleVariables;
    
    Select(int planNr, QgmSortingSpecification sortingSpecIn, 
            QgmProjectionSpecification projectionSpecIn,
            QgmExpression expressionIn,
            ArrayList<QgmTupleVariable> tupleVariablesIn) 
    throws StateCreationException {
        super(planNr, sortingSpecIn, projectionSpecIn, expressionIn);
        tupleVariables = tupleVariablesIn;
    }
    
    /**
     * @param planNr
     * @throws StateCreationException
     */
    public Select(int planNr) 
    throws StateCreationException {
        super(planNr);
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
     * Returns the stored list itself, so changes a caller makes are seen by this node.
     */
    public ArrayList<QgmTupleVariable> getTupleVariables() {
        return tupleVariables;
    }
    
    /**
     * Returns whether this Select has been translated.
     */
    public boolean isTranslated() {
        // Reads an inherited field; this class never sets it.
        return isTranslated;
    }
    
    
}
