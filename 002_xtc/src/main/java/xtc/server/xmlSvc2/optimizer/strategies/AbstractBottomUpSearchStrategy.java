/*
 * Builds the starting point for a bottom-up plan search. initialize walks the QGM below a dummy
 * root expression and, for each operator, pushes one-plan groups onto the open stack:
 * project/DDO-sort plans, the operator's own plan unless it is a Split, and an injected sort.
 * Subclasses then pop groups from getOpenStates and collect finished groups in getGoalStates. The
 * first access operator met supplies the locator for cost estimation. If there is none,
 * nonDocumentAccess is set and getEstimationVisitor returns null. initialize must run before the
 * search.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactory;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactoryHelper;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.StateCreationException;
import xtc.server.xmlSvc2.optimizer.transformer.CombinationException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Search strategy base class that works bottom-up from the leaves to find a plan for a given QGM.
 */
abstract class AbstractBottomUpSearchStrategy implements SearchStrategy {
  
  /**
   * Each entry is one group of alternative plans. An operator's groups are pushed before those of
   * its inputs, so the deepest inputs sit on top and are popped first.
   */
  private Stack<ArrayList<Plan>> openPlans;
  private Stack<ArrayList<Plan>> goalPlans;
  private QgmOperator originalQgmGraph = null;
  private XTCxqueryContext context;
  private EstimationVisitor estimationVisitor;
  private Locator locator;
  /**
   * Set by initialize when the walk finds no access operator and so no locator.
   */
  protected boolean nonDocumentAccess = false;
  
  protected AbstractBottomUpSearchStrategy(XTCxqueryContext context)  {
    this.context = context;
    
    openPlans = new Stack<ArrayList<Plan>>();
    goalPlans = new Stack<ArrayList<Plan>>();
  }
  
  /**
   * Initializes the open states with plans for the operators in the QGM.
   */
  @Override
  public void initialize(QgmOperator qgmRoot)
      throws NodeInitializationException {
    originalQgmGraph = qgmRoot;
    
    // Only a dummy-expression root is handled; any other root leaves both stacks empty.
    if (qgmRoot instanceof QgmDummyExpression) {
      QgmDummyExpression dummyExpr = (QgmDummyExpression) qgmRoot;
      QgmTupleVariable tupleVariable = dummyExpr.getTupleVariable();
      QgmOperator tupleVarInput = tupleVariable.getInput();
      
      dummyExpr.toDotString("", new DotTranslationContext());
      
      intializeHelp(tupleVarInput);
      // A null locator after the full walk means no QgmAccessOp was met anywhere below the root.
      if (locator == null)
        nonDocumentAccess = true;
    }
  }
  
  private void intializeHelp(QgmOperator qgmOperator)
      throws NodeInitializationException {
    
    try {
      // create leaf nodes
      ArrayList<Plan> initialPlans = new ArrayList<Plan>();
      
      qgmOperator.getId();
      
      // Only the first access operator's locator is kept; later ones are ignored.
      if(qgmOperator instanceof QgmAccessOp && locator == null) {
        locator = ((QgmAccessOp)qgmOperator).getLocator();
      }
      
      // Each project/DDO-sort plan becomes its own single-plan group, pushed before the operator's
      // own plan.
      ArrayList<Plan> projectDdoPlans = PlanFactoryHelper.injectProjectDdoSort(qgmOperator);
      if(projectDdoPlans != null) {
        for(Plan plan : projectDdoPlans) {
          ArrayList<Plan> projectPlan = new ArrayList<Plan>();
          projectPlan.add(plan);
          openPlans.add(projectPlan);
        }
      }
      
      Plan plan = PlanFactory.createPlan(qgmOperator, context);
      
      // A Split plan is never pushed as an open state, but the inputs of its tuple variables are
      // still visited below.
      if (!(plan instanceof Split)) {
        initialPlans.add(plan);
        openPlans.add(initialPlans);
      }
      
      // Initialize sort plans
      Sort sortPlan = PlanFactoryHelper.injectSort(qgmOperator);
      if (sortPlan != null) {
        ArrayList<Plan> sortPlans = new ArrayList<Plan>();
        sortPlans.add(sortPlan);
        openPlans.add(sortPlans);
      }
      
      // recursively call initialize for every tuple variable
      for(QgmTupleVariable var : qgmOperator.getTupleVariables()) {
        QgmOperator varInput = var.getInput();
        intializeHelp(varInput);
      }
      
    } catch (XTCexception e) {
      throw new NodeInitializationException(
          "Could not initialize the state space", e);
    } catch (StateCreationException e) {
      throw new NodeInitializationException(
          "Could not initialize the state space", e);
    }
  }
  
  /**
   * Returns the stack of open states to start the search with.
   */
  protected Stack<ArrayList<Plan>> getOpenStates() {
    return this.openPlans;
  }
  
  /**
   * Returns the goal states found so far.
   */
  @Override
  public Stack<ArrayList<Plan>> getGoalStates() {
    return this.goalPlans;
  }
  
  @Override
  public void clear() {
    // Only the stacks and the graph reference are reset; the locator, the cached visitor and
    // nonDocumentAccess keep their earlier values.
    goalPlans.clear();
    openPlans.clear();
    this.originalQgmGraph = null;
  }
  
  protected XTCxqueryContext getContext() {
    return context;
  }
  
  @Override
  public EstimationVisitor getEstimationVisitor() {
    // Without a locator no estimation is possible, so callers must handle null.
    if (locator == null)
      return null;
    
    // Built once on first request and reused for every later call.
    if (estimationVisitor == null) {
      estimationVisitor = new EstimationVisitor(context, locator);
    }
    return estimationVisitor;
  }
  
  /**
   * Steps a subclass supplies to drive the search over the open and goal stacks.
   */
  public abstract ArrayList<Plan> expand(ArrayList<Plan> states)
      throws CombinationException;
  
  public abstract ArrayList<Plan> transform(ArrayList<Plan> newStates);
  
  public abstract ArrayList<Plan> prune(ArrayList<Plan> prunedStates);
  
  public abstract ArrayList<Plan> action(ArrayList<Plan> states);
  
  public abstract ArrayList<Plan> nextState();
  
}
