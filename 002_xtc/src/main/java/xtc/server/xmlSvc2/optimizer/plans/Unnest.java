/*
 * A plan node that carries a nesting specification and the tuple variables being unnested, passes
 * itself to a visitor in accept, and never compares equal to another plan.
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

public class Unnest extends AbstractPlan {
  
  private QgmNestingSpecification nestSpec;
  private ArrayList<QgmTupleVariable> tupleVariables;
  
  Unnest(int id, QgmSortingSpecification sortingSpec,
      QgmProjectionSpecification projectionSpec, QgmExpression expression,
      QgmNestingSpecification nestSpec,
      ArrayList<QgmTupleVariable> tupleVariables) throws StateCreationException 
  {
    super(id, sortingSpec, projectionSpec, expression);
    this.nestSpec = nestSpec;
    this.tupleVariables = tupleVariables;
  }
  
  @Override
  public Plan clone() {
    try {
      // All copying is left to the superclass; a StateCreationException makes clone return null.
      return super.clone(this);
    } catch (StateCreationException e) {
      return null;
    }
  }
  
  @Override
  public boolean equals(Plan plan) {
    // Always false, for every plan including this one.
    return false;
  }
  
  @Override
  public void accept(PlanVisitor visitor) throws VisitorException {
    visitor.visit(this);
  }

  public ArrayList<QgmTupleVariable> getTupleVariables() {
    return tupleVariables;
  }
  
  /**
   * Returns the specification passed to the constructor; nothing is created here.
   */
  public QgmNestingSpecification createAndGetNestingSpecification() {
    return nestSpec;
  }
}
