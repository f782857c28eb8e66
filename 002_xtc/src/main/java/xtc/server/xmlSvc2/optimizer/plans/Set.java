/*
 * Plan node for a set operation that keeps a list of tuple variables and the QgmSetOp.SetMode
 * chosen for it. The package-private constructor sets both once, alongside the AbstractPlan state.
 * clone returns null rather than throwing when the inherited clone fails, equals(Plan) is false
 * for every argument, and accept dispatches to the visitor's overload for Set.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

/**
 * Plan node for set logical operator. Replacement of the QGM SetOp.
 */
public class Set extends AbstractPlan {
    private ArrayList<QgmTupleVariable> tupleVariables;
    private QgmSetOp.SetMode setMode;
    
    Set(int planNr, QgmSortingSpecification sortingSpecIn, 
            QgmProjectionSpecification projectionSpecIn,
            QgmExpression expressionIn,
            ArrayList<QgmTupleVariable> tupleVariablesIn,
            QgmSetOp.SetMode setModeIn) 
    throws StateCreationException {
        super(planNr, sortingSpecIn, projectionSpecIn, expressionIn);
        tupleVariables = tupleVariablesIn;
        setMode = setModeIn;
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
     * Hands out the stored list, not a copy, so callers that change it change this node.
     */
    public ArrayList<QgmTupleVariable> getTupleVariables() {
        return tupleVariables;
    }

    public QgmSetOp.SetMode getSetMode() {
        return setMode;
    }
}
