/*
 * Enumerates plans depth-first from the open stack of the bottom-up base. Each popped group is
 * judged by its first plan: a goal group is copied to the goal stack, and any other group is
 * expanded by the transformer. transform then adds a clone of each expanded plan plus goal-marked
 * clones of its successors, and prune filters out join plans whose index use doesn't fit their
 * algorithm. A non-empty result is pushed back, and the search ends when the open stack is empty.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.CombinationException;
import xtc.server.xmlSvc2.optimizer.transformer.Transformer;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerFactory;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;

class EnumerativeSearch extends AbstractBottomUpSearchStrategy {
  
  private Transformer transformer;
  private OptimizerConfig config;
  private boolean optimizeSplit = false;
  protected boolean debug;
  
  EnumerativeSearch(OptimizerConfig config,
      XTCxqueryContext context) {
    super(context);
    
    this.config = config;
    this.debug = Boolean.parseBoolean(
        config.getParameterValue("debug"));
    
    // getGoalStates returns the same stack that search later fills, so the transformer holds a
    // live reference to the goals.
    this.transformer = TransformerFactory.newInstance(config, getGoalStates());
  }
  
  @Override
  public void search() throws SearchSpaceExplorationException {
    ArrayList<Plan> current;
    ArrayList<Plan> expansion;
    
    while (!stop()) {
      current = nextState();
      
      // Only the group's first plan decides whether the whole group is a goal.
      if (!isGoal(current)) {
    	  
        expansion = action(current);
        
        // Catch any transformation failure
        if(expansion == null) {
          // A null expansion comes from action when expand threw; the group is assumed non-empty
          // for the id in the message.
          throw new SearchSpaceExplorationException(
            "An error occured while generating successors states for state.id=" +
            current.get(0).getId());
        }
        
        expansion = prune(expansion);
        
        // A non-empty pruned expansion goes back on the stack as one group and is popped next.
        if (!expansion.isEmpty()) {
          getOpenStates().push(expansion);
        }
        
      } else {
        // The group is copied into a new list before it goes onto the goal stack.
        ArrayList<Plan> goal = new ArrayList<Plan>();
        goal.addAll(current);
        
        getGoalStates().add(goal);
      }
    }
    
    if (debug) {
      System.out.println("Finished search");
    }
  }
  
  private boolean isGoal(ArrayList<Plan> current) {
    return current.get(0).isGoal();
  }
  
  @Override
  public ArrayList<Plan> prune(ArrayList<Plan> prunedStates) {
    
    ArrayList<Plan> pruned = new ArrayList<Plan>();
    
    for (Plan planCandidate : prunedStates) {
      // Every candidate must carry an implementation, since its operator type picks the pruning
      // rule.
      PhysicalOperator implType =
        planCandidate.getImplementation().getOperatorType();
      
      List<Plan> children = planCandidate.getChildren();
      
      // A NavTree join survives only when neither child uses a content or CAS index scan. Example:
      // a left child with ContentIndexScan drops the candidate.
      if (implType == PhysicalOperator.NavTree) {
        if (!this.isIndexAccess(children.get(0),
            PhysicalOperator.ContentIndexScan)
            && !TranslatorHelp.isIndexAccess(children.get(1),
                PhysicalOperator.ContentIndexScan)
            && !this.isIndexAccess(children.get(0),
                PhysicalOperator.CasIndexScan)
            && !TranslatorHelp.isIndexAccess(children.get(1),
                PhysicalOperator.CasIndexScan)) {
          pruned.add(planCandidate);
        }
        
        // Set indexAvailable for this plan
        if (this.isIndexAccess(children.get(0),
            PhysicalOperator.ElementIndexScan)
            || TranslatorHelp.isIndexAccess(children.get(1),
                PhysicalOperator.ElementIndexScan)) {
          ((StructuralJoin) planCandidate).setElementIndexAvailable(true);
        }
        
      } else if (implType == PhysicalOperator.StackTree
          && ((StructuralJoin) planCandidate).getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
        // Here the rule is reversed: a StackTree attribute-step join survives only when at least
        // one child uses a content or CAS index scan.
        if (this.isIndexAccess(children.get(0),
            PhysicalOperator.ContentIndexScan)
            || TranslatorHelp.isIndexAccess(children.get(1),
                PhysicalOperator.ContentIndexScan)
            || this.isIndexAccess(children.get(0),
                PhysicalOperator.CasIndexScan)
            || TranslatorHelp.isIndexAccess(children.get(1),
                PhysicalOperator.CasIndexScan)) {
          pruned.add(planCandidate);
        }
      } else {
        // Every other operator type passes unfiltered.
        pruned.add(planCandidate);
      }
    }
    
    return pruned;
  }
  
  private boolean isIndexAccess(Plan plan, PhysicalOperator type) {
    // Only Access plans can count as an index access; any other plan gives false.
    if (plan instanceof Access) {
      PhysicalOperator implType = plan.getImplementation().getOperatorType();
      if (implType == type) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public ArrayList<Plan> action(ArrayList<Plan> current) {
    
    ArrayList<Plan> expansion = null;
    try {
      // A CombinationException is printed and swallowed, leaving expansion null.
      expansion = expand(current);
    } catch (CombinationException e) {
      e.printStackTrace();
    }
    // a failed expansion is reported to the caller as null
    if (expansion == null) {
      return null;
    }
    return transform(expansion);
  }
  
  @Override
  public ArrayList<Plan> nextState() {
    // LIFO order: the group pushed last, such as the expansion just made, is explored next, so the
    // search goes depth-first.
    return getOpenStates().pop();
  }
  
  @Override
  public boolean stop() {
    return getOpenStates().isEmpty();
  }
  
  @Override
  public ArrayList<Plan> transform(ArrayList<Plan> newStates) {
    Plan plan;
    ArrayList<Plan> transformed = new ArrayList<Plan>();
    List<Plan> successors;
    
    // Apply available transformation on the newStates
    
    for (Plan planCandidate : newStates) {
      // Each candidate contributes its own clone first, then a clone of every successor marked as
      // a goal. Example: two candidates with one successor each give [c1, s1, c2, s2].
      plan = planCandidate.clone();
      
      transformed.add(plan);
      
      successors = this.transformer.getSuccessors(planCandidate,
          super.getContext());
      
      if (successors.size() > 0) {
        for (Plan successor : successors) {
          successor.setIsGoal(true);
          transformed.add(successor.clone());
        }
      }
    }
    
    return transformed;
  }
  
  @Override
  public ArrayList<Plan> expand(ArrayList<Plan> current)
      throws CombinationException {
    
    // Only the group's first plan is expanded; any other plans in the group are ignored.
    Plan plan = current.get(0);
    
    return this.transformer.expand(plan, super.getContext());
  }
  
  protected OptimizerConfig getConfig() {
    return this.config;
  }
  
}
