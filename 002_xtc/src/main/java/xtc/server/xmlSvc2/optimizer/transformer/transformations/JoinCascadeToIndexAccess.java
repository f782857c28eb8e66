package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManager;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactory;
import xtc.server.xmlSvc2.optimizer.plans.StateCreationException;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;

/**
 * This rule transforms plans with multiple joins into index plans.
 * The transformed Plans are e.g. a TwigJoin which are supported 
 * by the Path and ID Index
 */
public class JoinCascadeToIndexAccess implements Transformation {
  
  /**
   * flag for debugging mode
   */
  private static final boolean DEBUG = false;

  /**
   * Only a checked-exception failure ends in the catch blocks below and returns null; a runtime
   * exception still reaches the caller.
   */
  @Override
  /**
   * This class looks for a join, or a twig join plan.
   * Then he checks for all available indexes and tries to replace such a plan with
   * an indexbased access operator. 
   * He will return this approach if it is available for the given plan
   */
  public Plan apply(
      Plan plan, 
      XTCxqueryContext context) {
    
    try {
    
    ImplementationManager imMan = ImplementationManagerFactory.newInstance();
    
    // only lower joins are executable for index acccess
    if(plan instanceof StructuralJoin){
      if(plan.getChildren().size() == 2){
        // Only a two-input join that passes this input-mask check and has no outer input is mapped
        // to an index access.
        if(!TransformationUtil.checkInputMask(true, true, ((StructuralJoin)plan))
          && !((StructuralJoin)plan).getIsOuter(StructuralJoin.InputType.A) && !((StructuralJoin)plan).getIsOuter(StructuralJoin.InputType.B)){

        SimplePathExprBuilder spb = new SimplePathExprBuilder();
        // The path builder visits a clone, and the index plan is built from that clone rather than
        // from the input plan.
        Plan tmpPlan = plan.clone();
        spb.visit(tmpPlan);
        SimplePathExpr spe = spb.getPathExpr();
        Locator locator = spb.getLocator();
        
        SingleIdxDefinition index = imMan.indexAvailable(context, locator, spe);
        
        if((index != null)) {
          index.toString();
          // The path expression is cloned, so the index plan does not share it with the builder.
          return PlanFactory.createIndexAccess(context, tmpPlan, locator, index, (SimplePathExpr)spe.clone());
        }
        
        // A qualifying join with no matching index returns null and never reaches the twig join
        // check.
        return null;
        }
      }
    }
    
    // unarrangend set of joins matches a TwigJoin
    if(!(plan instanceof TwigJoin)){
      return null;
    }
    
    SimplePathExpr spe = ((TwigJoin)plan).getPathExpr();
    Locator locator = ((TwigJoin)plan).getLocator();
    SingleIdxDefinition index = imMan.indexAvailable(context, locator, spe);
    
    if((index == null)) {
      return null;
    }
    index.toString();
    
    // Unlike the join branch, the twig join plan and its own path expression are passed in
    // directly, without copies.
    return PlanFactory.createIndexAccess(context, plan, locator, index, spe);
    
    } catch (VisitorException e){
      e.printStackTrace();
    } catch (StateCreationException e) {
      e.printStackTrace();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }

}
