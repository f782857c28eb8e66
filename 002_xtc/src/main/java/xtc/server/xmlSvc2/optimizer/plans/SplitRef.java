/*
 * Childless plan node built from a plan number alone. Its constructor calls the one-argument
 * AbstractPlan constructor, accept dispatches to the visitor, and clone prints the stack trace and
 * returns null on StateCreationException. Both child-adding methods are empty, so any child passed
 * to them is dropped without error.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.List;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;

public class SplitRef extends AbstractPlan 
{

    SplitRef(int planNr) throws StateCreationException {
        super(planNr);
    }

    public void accept(PlanVisitor visitor) throws VisitorException {
        visitor.visit(this);
    }
    
    public Plan clone(){
        Plan n= null; 
        try {
            n =super.clone(this);
        } catch ( StateCreationException e){
            e.printStackTrace();
        }
        return n;
    }
    
    // Override, because SplitRef cannot have any children.
    public void addChild(Plan child) {
        
    }
    
    // Override, because SplitRef cannot have any children.
    public void addChildren(final List<Plan> children)
    {
        
    }
    
}
