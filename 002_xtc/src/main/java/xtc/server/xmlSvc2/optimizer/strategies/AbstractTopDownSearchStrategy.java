/*
 * Builds one plan tree that mirrors the QGM below a dummy root and serves as the current plan for
 * a top-down local search. Along the way, sorts are inserted under operators that need them, and a
 * split subtree is built once and then shared by reference. Access operators get their cheapest
 * implementation by estimated cost, and structural joins are counted. Subclasses move from the
 * current plan to neighbours through getNeighbour and decide when to stop with localStop.
 * getGoalStates wraps a clone of the current plan.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactory;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactoryHelper;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.StateCreationException;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.Transformer;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerFactory;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/**
 * Base class for all top down based strategies for optimizing
 * an entire QGM with multiple joins.
 */
abstract class AbstractTopDownSearchStrategy implements SearchStrategy {
  
  private Plan currentPlan;
  private XTCxqueryContext context;
  private Locator locator;
  /**
   * Keyed by QGM operator id: the first visit of a split operator creates its plan, and every
   * later visit creates a reference instead.
   */
  private HashMap<Integer, Plan> splitSubtrees;
  
  /**
   * Counts StructuralJoin plans created directly as inputs during initialize; subclasses can
   * overwrite it with setNoJoins.
   */
  private int joinCount = 0;
  private OptimizerConfig config;
  protected boolean debug;
  
  
  /**
   * Only creates the split map; the public constructor chains here first.
   */
  private AbstractTopDownSearchStrategy() {
    splitSubtrees = new HashMap<Integer, Plan>();
  }
  
  AbstractTopDownSearchStrategy(OptimizerConfig config, XTCxqueryContext context) {
    this();
    this.context = context;
    this.config = config;
    // parseBoolean gives true only for "true" in any case; null or any other value means no debug
    // output.
    this.debug = Boolean.parseBoolean(config.getParameterValue("debug"));
  }
  
  protected Plan getCurrentPlan() {
    return currentPlan;
  }
  
  protected void setCurrentPlan(Plan plan) {
    this.currentPlan = plan;
  }
  
  @Override
  public void initialize(QgmOperator qgmRoot)
      throws NodeInitializationException {
    if (qgmRoot instanceof QgmDummyExpression) {
      QgmOperator tupleVarInput = ((QgmDummyExpression) qgmRoot).getTupleVariable().getInput();
      new Stack<ArrayList<Plan>>();
      try {
        // Passing a null parent makes the helper create the root plan from this input.
        currentPlan = intializeHelp(tupleVarInput, null);
      } catch (StateCreationException e) {
        throw new NodeInitializationException("Could not create initial query graph for top-down search", e);
      } catch (XTCexception e) {
        throw new NodeInitializationException("Could not create initial query graph for top-down search", e);
      }
    }
  }
  
  private Plan intializeHelp(QgmOperator qgmRoot, Plan parent) 
  throws NodeInitializationException, StateCreationException, XTCexception 
  {
    
    // Only the top call creates a plan here; recursive calls pass in the plan built for the input.
    if(parent == null) {
      parent = PlanFactory.createPlan(qgmRoot, context);
    }
    
    // recursively call initialize for every tuple variable
    for(QgmTupleVariable var : qgmRoot.getTupleVariables()) {
      QgmOperator varInput = var.getInput();
      int qgmOperatorId = varInput.getId();
      
      // Set before findCheapestAccessMethod runs below, because costing needs it through
      // getEstimationVisitor; the first access operator wins.
      if(varInput instanceof QgmAccessOp && locator == null) {
        locator = ((QgmAccessOp)varInput).getLocator();
      }
      
      Sort sortPlan = null;
      Plan plan = null;
      
      if(varInput instanceof QgmSplitOp) {
        
        // The recursion at the end of the loop still runs for a reference, so the split's inputs
        // are built under the reference as well.
        if(this.splitSubtrees.containsKey(qgmOperatorId)) {
          // reuse same split subtree
          plan = PlanFactory.createReference(varInput, context);
        } else {
          // this is the first visit of the split subtree
          plan = PlanFactory.createPlan(varInput, context);
          this.splitSubtrees.put(qgmOperatorId, plan);
        }
        plan.setParent(parent);
        parent.addChild(plan);
        
      } else {
        plan = PlanFactory.createPlan(varInput, context);
        
        sortPlan = PlanFactoryHelper.injectSort(varInput);
        
        // The sort goes between the operator plan and its inputs: parent, then operator plan, then
        // sort, then inputs, because plan is replaced by the sort before recursing.
        plan.setParent(parent);
        parent.addChild(plan);
        
        if (sortPlan!= null) {
          plan.addChild(sortPlan);
          sortPlan.setParent(plan);
          plan = sortPlan;
        }
      }
      
      // assign cheapest implementation for access operators
      if(plan instanceof Access) {
        this.findCheapestAccessMethod(plan);
      } else if (plan instanceof StructuralJoin) {
        this.joinCount++;
      }
      
      intializeHelp(varInput, plan);
    }
    return parent;
  }
  
  private void findCheapestAccessMethod(Plan plan) 
  throws NodeInitializationException
  {
    EstimationVisitor estimationVisitor = this.getEstimationVisitor();
    Implementation cheapestImpl = null;
    // -1.0 marks that no alternative has been costed yet. Later ones win only when strictly
    // cheaper, so ties keep the earlier one. Example: costs 5, 3, 3 pick the second.
    double cheapestCost = -1.0;
    
    try {
      for (Implementation impl : ImplementationManagerFactory.newInstance().getAlternatives(plan, this.context)) {
        // The visitor estimates the plan with whatever implementation is set, so each alternative
        // is installed before its estimate. The final setImplementation installs the winner, or
        // null when there were no alternatives.
        plan.setImplementation(impl);
        estimationVisitor.visit(plan);
        double cost = estimationVisitor.getCost().getTotalCost();
        if(cheapestCost == -1.0) {
          cheapestCost = cost;
          cheapestImpl = impl;
        } else if (cost < cheapestCost) {
          cheapestCost = cost;
          cheapestImpl = impl;
        }
      }
      plan.setImplementation(cheapestImpl);
    } catch (MissingImplementationException e) {
      throw new NodeInitializationException("Could not find implementation for access operator", e);
    } catch (VisitorException e) {
      throw new NodeInitializationException("Error while estimating the costs of an access operator", e);
    } catch (CostCalculationException e) {
      throw new NodeInitializationException("Error while calculating the costs of an access operator", e);
    }
  }
  
  @Override
  public void clear() {
    // Only the current plan is dropped; the split map, the join count and the locator keep their
    // values.
    currentPlan = null;
  }
  
  @Override
  public EstimationVisitor getEstimationVisitor() {
    // A new visitor on every call, built with a locator that stays null if no access operator was
    // found.
    return new EstimationVisitor(context, locator);
  }
  
  @Override
  public Stack<ArrayList<Plan>> getGoalStates() {
    ArrayList<Plan> plans = new ArrayList<Plan>();
    // Needs a current plan from initialize; the result is a new stack holding one group with one
    // clone.
    plans.add(currentPlan.clone());
    Stack<ArrayList<Plan>> goal = new Stack<ArrayList<Plan>>();
    goal.add(plans);
    return goal;
  }
  
  /**
   * This method needs to return true if it is time to stop local exploration.
   * E.g. the threshold is reached.
   */
  public abstract boolean localStop();
  
  protected Plan getNeighbour(Plan currentPlan) {
    // A transformer is made on each call with no goal states, and only the first successor is
    // used; an empty successor list makes get(0) throw.
    Transformer transformer = TransformerFactory.newInstance(this.config, null);
    List<Plan> successors = transformer.getSuccessors(currentPlan, this.context);
    return successors.get(0);
  }
  
  protected int getNoJoins() {
    return this.joinCount;
  }
  
  protected Locator getLocator() {
    return locator;
  }
  
  protected void setLocator(Locator l) {
    this.locator = l;
  }
  
  protected void setNoJoins(int noJoins) {
    this.joinCount = noJoins;
  }
  
  protected OptimizerConfig getConfig() {
    return this.config;
  }
  
}
