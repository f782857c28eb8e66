/*
 * Plan node that projects tuples according to a QGM projection specification. It dispatches
 * visitors to their Project overload and clones itself through the shared AbstractPlan clone.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;

public class Project extends AbstractPlan {

    public Project(int id, QgmProjectionSpecification projSpec) throws XTCexception, StateCreationException {
        super(id);
        // Stores the given specification reference in the inherited field.
        projectionSpecification = projSpec;
    }

    @Override
    public void accept(PlanVisitor visitor) throws VisitorException {
        visitor.visit(this);
    }

    @Override
    public Plan clone() {
        try {
            // On a StateCreationException the stack trace is printed and null is returned, so
            // callers must handle a null clone.
            return super.clone(this);
        } catch (StateCreationException e) {
            e.printStackTrace();
            return null;
        }
    }
}
