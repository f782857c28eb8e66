/*
 * Plan node for reading through an index: it holds an index definition, a path expression and a
 * locator, and its constructor sets no sorting, projection or predicate.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public final class IndexAccess extends AbstractPlan {

  private SingleIdxDefinition idxDef;
  private SimplePathExpr pathExpr;
  private Locator locator;
  
  public IndexAccess(int qgmID, Locator locator, SingleIdxDefinition idxDef, SimplePathExpr pathExpr) throws StateCreationException {
    super(qgmID);
    this.locator = locator;
    this.idxDef = idxDef;
    this.pathExpr = pathExpr;
  }

  public void accept(PlanVisitor visitor) throws VisitorException {
    visitor.visit(this);
  }

  /**
   * Prints the stack trace and returns null if copying fails.
   */
  public Plan clone() {
    try {
      return super.clone(this);
    } catch (StateCreationException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public SingleIdxDefinition getSingleIdxDef() {
    return this.idxDef;
  }
  
  public Locator getLocator() {
    return this.locator;
  }
  
  public SimplePathExpr getPathExpr() {
    return this.pathExpr;
  }
  
  /**
   * Lets AbstractPlan.clone copy the predicate afterwards, since the constructor has no predicate
   * parameter.
   */
  public void setPredicate(QgmExpression predicate) {
    this.predicate=predicate;
  }
  
}
