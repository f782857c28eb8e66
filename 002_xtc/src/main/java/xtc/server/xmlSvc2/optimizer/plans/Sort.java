/*
 * Plan node carrying an order-by spec as an int array, next to the AbstractPlan state built from
 * its plan number. If the inherited clone throws StateCreationException, clone prints the stack
 * trace and returns null.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;

/**
 * Plan node to hold the order by spec of a query.
 */
public class Sort extends AbstractPlan {

    private int[] orderSpec;

    public Sort(int planNr, int[] orderSpec) throws StateCreationException {
        super(planNr);
        this.orderSpec = orderSpec;
    }

    public void accept(PlanVisitor visitor) throws VisitorException {
        visitor.visit(this);
    }

    public Plan clone() {
        Plan n = null;
        try {
            n = super.clone(this);
        } catch (StateCreationException e) {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * @return Returns the orderSpec.
     */
    public int[] getOrderSpec() {
        // Returns the array itself, so writes by callers change this node.
        return orderSpec;
    }
}
