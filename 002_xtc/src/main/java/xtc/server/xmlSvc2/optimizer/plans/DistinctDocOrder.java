/*
 * Plan node for a distinct-doc-order operation that keeps only a projection specification; sorting
 * and predicate stay null because the short superclass constructor is used.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;

public class DistinctDocOrder extends AbstractPlan{

  /**
   * The projection expressions correspond to the variables
   * over which to perform the distinct-doc-order operation.
   */
  public DistinctDocOrder(int qgmID,
                          QgmProjectionSpecification projectionSpecification)
      throws XTCexception, StateCreationException {
    super(qgmID);
    this.projectionSpecification = projectionSpecification;
  }

  public void accept(PlanVisitor visitor) throws VisitorException {
    visitor.visit(this);
  }

  /**
   * On copy failure the stack trace is printed and null returned.
   */
  public Plan clone() {
    try {
      return super.clone(this);
    } catch (StateCreationException e) {
      e.printStackTrace();
      return null;
    }
  }

}
