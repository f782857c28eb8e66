/*
 * Plan node that carries a nesting specification and tuple variables alongside the common sorting,
 * projection and predicate. Copies are built through AbstractPlan.clone, which reads both values
 * back through the getters below.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class GroupBy extends AbstractPlan{

  private QgmNestingSpecification nestSpec;
  private ArrayList<QgmTupleVariable> tupleVariables;

  GroupBy(int qgmID,
          QgmSortingSpecification sorting,
          QgmProjectionSpecification projection,
          QgmExpression predicate,
          QgmNestingSpecification nestSpec,
          ArrayList<QgmTupleVariable> tupleVariables)
      throws StateCreationException {
    super(qgmID, sorting, projection, predicate );
    this.nestSpec = nestSpec;
    this.tupleVariables = tupleVariables;
  }

  /**
   * Returns null instead of throwing when the copy cannot be built.
   */
  public Plan clone() {
    try {
      return super.clone(this);
    } catch (StateCreationException e) {
      return null;
    }
  }

  public boolean equals(Plan state) {
    return false;
  }

  public void accept(PlanVisitor visitor) throws VisitorException {
    visitor.visit(this);
  }

  public ArrayList<QgmTupleVariable> getTupleVariables() {
    return tupleVariables;
  }

  /**
   * Returns the stored nesting specification; despite the name nothing is created, so repeated
   * calls yield the same object.
   */
  public QgmNestingSpecification createAndGetNestingSpecification(){
    return nestSpec;
  }

}
