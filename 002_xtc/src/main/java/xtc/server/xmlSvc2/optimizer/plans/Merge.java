/*
 * Plan node that pairs a merge specification with tuple variables on top of the common sorting,
 * projection and predicate. Both are kept by reference, and AbstractPlan.clone passes them
 * unchanged to the copy, so original and copy share them.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class Merge extends AbstractPlan {

  private ArrayList<QgmTupleVariable> tupleVariables;
  private QgmMergeSpecification qgmMergeSpecification;

  /**
   * Package-private, so instances come from code in this package such as AbstractPlan.clone.
   */
  Merge(int qgmID,
        QgmSortingSpecification sorting,
        QgmProjectionSpecification projection,
        QgmExpression predicate,
        ArrayList<QgmTupleVariable> tupleVariables,
        QgmMergeSpecification qgmMergeSpecification)
      throws StateCreationException {
    super(qgmID, sorting, projection, predicate);
    this.tupleVariables = tupleVariables;
    this.qgmMergeSpecification = qgmMergeSpecification;
  }

  /**
   * A failed copy is reported only as a null result.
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

  public QgmMergeSpecification getMergeSpecification() {
    return this.qgmMergeSpecification;
  }
  
  public ArrayList<QgmTupleVariable> getTupleVariables(){
    return this.tupleVariables;
  }

}
