/*
 * Declares the contract of a plan node: tree navigation and editing through parent and child
 * links, deep copying, id and qgmID, the attached implementation, sorting, projection and
 * predicate, goal and translated flags, cost estimates, DOT output and visitor dispatch.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.List;

import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public interface Plan {

  public Plan getParent();

  public void setParent(Plan parent);

  public void addChild(Plan child);

  /**
   * Replaces an existing child of this node with another.
   * @param oldchild Existing child to be replaced.
   * @param newchild Its replacement.
   */
  public void replaceChild(Plan oldchild, Plan newchild);

  /**
   * AbstractPlan returns its live list here, so edits through it change the tree.
   */
  public List<Plan> getChildren();

  /**
   * Takes a Plan, so it overloads rather than overrides Object.equals; collections that compare
   * with equals(Object) do not call it.
   */
  public boolean equals(Plan state);

  public Plan clone();

  public int getId();

  public boolean isGoal();

  public Implementation getImplementation();

  public void setImplementation(Implementation implementation);

  public int getQgmID();

  public void addChildren(List<Plan> plans);

  public QgmProjectionSpecification getProjectionSpecification();

  public QgmSortingSpecification getSortingSpecification();

  public QgmExpression getPredicate();

  public boolean isTranslated();

  public void setTranslated(boolean translated);

  public String toDotString();

  public void setIsGoal(boolean isGoal);

  public void accept(PlanVisitor visitor) throws VisitorException;
  
  public void setIOCost(double cost);
  
  public void setCpuCost(double cost);
  
  public double getCpuCost();
  
  public double getIOCost();
  
  /**
   * A separate flag, independent of whether getChildren is empty.
   */
  public boolean hasNoChildren();
  
  public void setHasNoChildren(boolean noChildren);

}
