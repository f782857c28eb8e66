package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmEmptySequenceGuard;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public abstract class AbstractPlan implements Plan {

  /**
   * Counts constructions across all subclasses; each new plan takes the incremented value as its
   * id, so ids run 1, 2, 3 in creation order and a clone gets a fresh id, not the original's.
   */
  private static int stateCount = 0;
  private int id;
  private boolean isGoal = false;
  private int qgmID;
  private Implementation implementation;
  private Plan parent = null;
  /**
   * Ordered child plans; getChildren hands out this live list, so changes made through it alter
   * the tree directly.
   */
  private ArrayList<Plan> children;
  protected QgmProjectionSpecification projectionSpecification;
  protected QgmSortingSpecification sortingSpecification;
  protected QgmExpression predicate;
  protected boolean isTranslated;
  private double ioCost;
  private double cpuCost;
  /**
   * Kept separately from children; nothing here derives it from the list, so it must be set
   * explicitly.
   */
  private boolean hasNoChildren = false;

  /**
   * Both other constructors run through here, so each plan gets its own empty child list and a new
   * id and starts untranslated.
   */
  protected AbstractPlan() {
    children = new ArrayList<Plan>();
    stateCount++;
    id = stateCount;
    isTranslated = false;
  }

  /**
   * The sorting, projection and predicate objects are stored as given, not copied.
   */
  AbstractPlan(int qgmID,
               QgmSortingSpecification sortingSpecification,
               QgmProjectionSpecification projectionSpecification,
               QgmExpression predicate)
      throws StateCreationException {
    this();
    this.qgmID = qgmID;
    this.sortingSpecification = sortingSpecification;
    this.projectionSpecification = projectionSpecification;
    this.predicate = predicate;
  }

  /**
   * Leaves sorting, projection and predicate null; subclasses such as DistinctDocOrder and
   * IndexAccess assign what they need afterwards.
   */
  AbstractPlan(int qgmID)
      throws StateCreationException {
    this();
    this.qgmID = qgmID;
  }

  public QgmExpression getPredicate() {
    return predicate;
  }

  public void setParent(Plan parent) {
    this.parent = parent;
  }

  public boolean isGoal() {
    return this.isGoal;
  }

  public ArrayList<Plan> getChildren() {
    return children;
  }

  /**
   * Sets the child's parent link before appending, so a child added here points back to this node.
   */
  public void addChild(Plan child) {
    child.setParent(this);
    children.add(child);
  }


  public Plan getParent() {
    return parent;
  }

  public abstract Plan clone();

  /**
   * Builds a deep copy of p, which subclasses pass as this; the copied specifications come from
   * this object's fields while subclass-specific values are read from p. Any XTCexception or
   * CloneNotSupportedException raised while copying is rethrown as StateCreationException. The
   * returned copy has no parent until a caller adds it as a child.
   */
  protected Plan clone(Plan p) throws StateCreationException {

    try {

      QgmSortingSpecification retSort = null;
      QgmProjectionSpecification retProjection = null;
      QgmExpression retPred = null;
      QgmTupleVariable retTupleVar;

      // Each specification is cloned with a fresh CloningContext; a null specification stays null
      // in the copy.
      if( projectionSpecification != null) {
        retProjection = (QgmProjectionSpecification)projectionSpecification.clone(new CloningContext(), true);
      }

      if( sortingSpecification != null) {
        retSort = (QgmSortingSpecification) sortingSpecification.clone(new CloningContext(), true);
      }

      // carry empty-sequence guards of the original output expressions over to the copies
      if (retProjection != null && retProjection.getOutputExpressions() != null) {
        for (int i = 0; i < retProjection.getOutputExpressions().size(); i++) {
          // Index i walks the copy and the original in step, which relies on the original having
          // at least as many output expressions in the same order as the clone.
          if (p.getProjectionSpecification().getOutputExpressions().get(i) instanceof QgmEmptySequenceGuard) {
            retProjection.getOutputExpressions().get(i).convertToEmptySequenceGuard();
          }
        }
      }

      if( predicate != null) {
        retPred = (QgmExpression) predicate.clone(new CloningContext(), true);
      }
      Plan ret = null;

      // The first matching branch decides which constructor runs, and a type matched by no branch
      // ends in StateCreationException.
      if( p instanceof Access) {
        ret = new Access(qgmID, ((Access)p).getAxis(),((Access)p).isCollectionAccess(),((Access)p).isDocumentAccess(),((Access)p).isAttributeSequenceAccess(),
                         retSort, retProjection, retPred,((Access)p).getDocumentName(),
                         ((Access)p).getNodeTest(),((Access)p).getLocator(),((Access)p).getAccessType(),((Access)p).getCorrelatedQgmID());
      }
      else if (p instanceof StructuralJoin) {
        ret = new StructuralJoin(qgmID,
                                 retSort,
                                 retProjection,
                                 retPred,
                                 ((StructuralJoin)p).getTupleVariables());
        ((StructuralJoin)ret).setMapToNavigation(((StructuralJoin)p).isMapToNavigation());
        ((StructuralJoin)ret).setElementIndexAvailable(((StructuralJoin)p).isElementIndexAvailable());
      }
      else if( p instanceof IndexAccess) {
        // The path expression is cloned, but the predicate is set from p as is, not from the
        // cloned retPred.
        ret = new IndexAccess(qgmID, ((IndexAccess)p).getLocator(), ((IndexAccess)p).getSingleIdxDef(),(SimplePathExpr)((IndexAccess)p).getPathExpr().clone());
        ((IndexAccess)ret).setPredicate(p.getPredicate());
      }
      else if( p instanceof Sort) {
        // The order array is copied element by element so the two Sorts don't share it; for
        // example {2, 0} becomes a new array {2, 0}, and null stays null.
        int[] orderSpec = ((Sort)p).getOrderSpec();
        int[] newOrderSpec = null;

        if( orderSpec != null) {
          newOrderSpec = new int[orderSpec.length];
          System.arraycopy(orderSpec, 0, newOrderSpec, 0, orderSpec.length);
        }

        ret = new Sort( qgmID, newOrderSpec);
      }
      else if( p instanceof Project) {
        // Project and DistinctDocOrder receive this plan's original projection specification, not
        // the clone in retProjection.
        ret = new Project( qgmID, projectionSpecification);
      }
      else if( p instanceof DistinctDocOrder){
        ret = new DistinctDocOrder( qgmID, projectionSpecification);
      }
      else if( p instanceof GroupBy){
        // GroupBy stores these as given, so the original and the copy share the same tuple
        // variable list and nesting specification.
        ret = new GroupBy (qgmID, retSort, retProjection, retPred, ((GroupBy)p).createAndGetNestingSpecification(), ((GroupBy)p).getTupleVariables());
      }
      else if( p instanceof TwigJoin) {
        ret = new TwigJoin( qgmID, retSort, retProjection, retPred, ((TwigJoin)p).getTupleVariables(), ((TwigJoin)p).getHtjSpec());
        ((TwigJoin)ret).setLocator(((TwigJoin)p).getLocator());
        ((TwigJoin)ret).setPathExpr(((TwigJoin)p).getPathExpr());
      }
      else if( p instanceof Merge) {
        ret = new Merge( qgmID, retSort, retProjection, retPred, ((Merge)p).getTupleVariables(), ((Merge)p).getMergeSpecification());
      }
      else if( p instanceof Quantified) {
        ret = new Quantified( qgmID, retSort, retProjection, retPred);
      }
      else if( p instanceof Select) {
        ret = new Select( qgmID, retSort, retProjection, retPred, ((Select)p).getTupleVariables());
      }
      else if( p instanceof Set) {
        ret = new Set( qgmID, retSort, retProjection, retPred, ((Set)p).getTupleVariables(), ((Set)p).getSetMode());
      }
      else if( p instanceof Split) {
        ret = new Split( qgmID, retSort, retProjection, retPred, ((Split)p).getSplitMode());
      }
      else if( p instanceof Unnest) {
        ret = new Unnest(qgmID, retSort, retProjection, retPred, ((Unnest)p).createAndGetNestingSpecification(), ((Unnest)p).getTupleVariables());
      }
      else if( p instanceof SplitRef) {
        ret = new SplitRef( qgmID);
      }
      else if( p instanceof Reference) {
        // The containing expression is optional and cloned only when present, while the containing
        // tuple variable is cloned unconditionally.
        QgmExpression containingExpression = null;

        if( ((Reference)p).getContainingExpression() != null){
          containingExpression = (QgmExpression) ((Reference)p).getContainingExpression().clone( new CloningContext(), true);
        }

        retTupleVar = (QgmTupleVariable)((Reference)p).getContainingTupleVariable().clone(new CloningContext(), true);

        ret = new Reference (qgmID, retSort, retProjection, retPred, containingExpression, retTupleVar, ((Reference)p).getProjectionMask(), ((Reference)p).getHousingOperatorQgmID());
      }
      else {
        throw new StateCreationException("Cannot clone state type "  + p.getClass().getSimpleName());
      }

      // deep-copy the children
      for (Iterator<Plan> childrenIter = this.getChildren().iterator() ; childrenIter.hasNext();){
        Plan child = childrenIter.next();
        // Each child clones its own subtree recursively, and addChild points the new child's
        // parent at ret.
        ret.addChild(child.clone());
      }
      // The implementation object is shared, not copied; goal flag and both costs carry over,
      // while the translated flag restarts as false.
      ret.setImplementation(implementation);

      ret.setIsGoal(isGoal);
      ret.setTranslated(false);
      ret.setIOCost(ioCost);
      ret.setCpuCost(cpuCost);
      return ret;

    } catch (XTCexception e) {
      throw new StateCreationException(e);
    } catch (CloneNotSupportedException cloneNotSupExp) {
      throw new StateCreationException(cloneNotSupExp);
    }
  }

  /**
   * Replaces the list wholesale without touching the parent links of the plans in it.
   */
  public void setChildren(ArrayList<Plan> children) {
    this.children = children;
  }

  public Implementation getImplementation() {
    return this.implementation;
  }

  public void setImplementation(Implementation implementation) {
    this.implementation = implementation;
  }

  public QgmProjectionSpecification getProjectionSpecification() {
    return projectionSpecification;
  }

  public QgmSortingSpecification getSortingSpecification() {
    return this.sortingSpecification;
  }

  public int getId() {
    return id;
  }

  public int getQgmID() {
    return qgmID;
  }

  public boolean equals(Plan plan) {
    return false;
  }

  public void addChildren(List<Plan> plans) {
    for (Plan plan : plans) {
      addChild(plan);
    }
  }

  public boolean isTranslated() {
    return false;
  }

  public void setTranslated(boolean translated) {
    isTranslated = translated;
  }

  public void setIsGoal(boolean isGoal) {
    this.isGoal = isGoal;
  }

  public abstract void accept(PlanVisitor visitor) throws VisitorException;

  /**
   * Emits Graphviz DOT lines depth first: this node, then each child's subtree followed by the
   * edge to that child. A node 1 with one childless child 2 yields node1, node2 and node1->node2,
   * one per line. Access overrides this and prints only its own node.
   */
  public String toDotString() {
    StringBuilder sb = new StringBuilder();
    sb.append("node" + id + "\n");
    for (Plan c : children) {
      sb.append(c.toDotString());
      sb.append("node" + id + "->node" + c.getId() + "\n");
    }
    return sb.toString();
  }

  /**
   * Finds the first occurrence of oldchild and puts newchild at that same index, so sibling order
   * is preserved; if oldchild is absent nothing changes.
   */
  public void replaceChild(Plan oldchild, Plan newchild) {
    if (!children.contains(oldchild)) {
      return;
    }
    int index = children.indexOf(oldchild);
    children.remove(index);
    children.add(index, newchild);
  }
  
  /**
   * Cost estimates are plain stored values; nothing here computes them or sums them over children.
   */
  public double getCpuCost(){
    return cpuCost;
  }
  
  public void setCpuCost(double cpuCost){
    this.cpuCost=cpuCost;
  }
  
  public double getIOCost(){
    return ioCost;
  }
  
  public void setIOCost(double ioCost){
    this.ioCost=ioCost;
  }
  
  public boolean hasNoChildren(){
    return hasNoChildren;
  }
  
  public void setHasNoChildren(boolean noChildren){
    hasNoChildren=noChildren;
  }
}
