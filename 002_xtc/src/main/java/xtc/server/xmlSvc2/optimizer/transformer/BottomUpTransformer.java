package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.plans.Quantified;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.Transformation;

/**
 * Bottom-up strategy: successors come from registered transformations, and goal states are built
 * by combining an operator with the child goal lists popped from a shared stack.
 */
final class BottomUpTransformer implements Transformer {

	/**
	 * Each entry holds the alternative goal plans of one already expanded subtree; the most recent
	 * subtree is on top.
	 */
	private Stack<ArrayList<Plan>> goalStates;
	private ArrayList<Transformation> observers;
	
	/**
	 * Hidden constructor
	 */
	BottomUpTransformer(Stack<ArrayList<Plan>> goalStates) {
		this.goalStates = goalStates;
		this.observers = new ArrayList<Transformation>();
	}
	
	/**
	 * Generate transformations of an input plan.
	 * 
	 * @param root the input plan
	 * @param context the query context
	 * @return the list of transformed plans.
	 */
	public List<Plan> getSuccessors(Plan root, final XTCxqueryContext context) {
		
		// Every transformation that returns a non-null plan adds one successor, so an empty list
		// means none applied.
		ArrayList<Plan> successors = new ArrayList<Plan>();
		
		for(Transformation observer : this.observers) {
			Plan plan = observer.apply(root, context);
			if(plan != null)
				successors.add(plan);
		}
		
		return successors;
	}
	
	/**
	 * Create a goal state.
	 * 
	 * @param outerPlans has exactly one element
	 * @param innerPlans plans input to the operator
	 * @param context the query context
	 * @return the goal state
	 */
	ArrayList<Plan> createGoal(ArrayList<Plan> outerPlans, Collection<ArrayList<Plan>> innerPlans, final XTCxqueryContext context) {
		
		try {
			if(outerPlans == null || innerPlans == null)
				return null;
			// Only a single outer operator is combined per call; any other size yields null.
			if(outerPlans.size() != 1) 
				//assume that we add only one plan at a time
				return null;
			if(innerPlans.size() == 0) {
				//handle access
				ArrayList<Plan> goal = new ArrayList<Plan>();
				//clone again to prevent duplicates!
				goal.add(outerPlans.get(0).clone());
				return goal;
			}
			
			//TODO: generalize...
			// introduce a nest operator if we have a multi-LET 
			//assume that we have "SELECT operator";
			//assume PredicateUnnest...
			Plan outer = outerPlans.get(0);
			// Single-input operators: each inner plan becomes the only child of its own goal copy,
			// once per implementation alternative.
			if(outer instanceof Select && (((Select) outer).getTupleVariables().size() == 1) ||
					outer instanceof GroupBy ||
					outer instanceof Reference ||
					outer instanceof Unnest ||
					outer instanceof Quantified ||
					outer instanceof Split ||
					outer instanceof Sort ||
					outer instanceof Project ||
					outer instanceof DistinctDocOrder) {
				
				ArrayList<Plan> twigs = new ArrayList<Plan>();
				// Several lists of single plans (e.g. 3 lists of 1 plan with 2 implementations
				// gives 6 goals): each plan gets its own goal.
				if(innerPlans.size() > 1
						&& innerPlans.iterator().next().size() == 1) {
					for(Implementation impl : ImplementationManagerFactory.newInstance().getAlternatives(outer, context)) {
						Iterator<ArrayList<Plan>> lists = innerPlans.iterator();
						while(lists.hasNext()) {
							for(Plan inner : lists.next()) {
								Plan goal = outer.clone();
								goal.setIsGoal(true);
								goal.setImplementation(impl);
								goal.addChild(inner);
								twigs.add(goal);
							}
						}
					}
					return twigs;
				}
				// One list of several alternatives: one goal per alternative and implementation.
				if(innerPlans.size() == 1
						&& innerPlans.iterator().next().size() > 1) {
					for(Implementation impl : ImplementationManagerFactory.newInstance().getAlternatives(outer, context)) {
						for(Plan inner : innerPlans.iterator().next()) {
							Plan goal = outer.clone();
							goal.setIsGoal(true);
							goal.setImplementation(impl);
							goal.addChild(inner);
							twigs.add(goal);
						}
					}
					return twigs;
				}
				if(innerPlans.size() == 1
						&& innerPlans.iterator().next().size() == 1) {
					for(Implementation impl : ImplementationManagerFactory.newInstance().getAlternatives(outer, context)) {
						Plan goal = outer.clone();
						goal.setIsGoal(true);
						goal.setImplementation(impl);
						goal.addChild(innerPlans.iterator().next().get(0));
						twigs.add(goal);
					}
					// Any other shape of single-input case falls through and returns null.
					return twigs;
				}
				
			} else {
				// Multi-input operators: each inner list is one combination of children, attached
				// together per implementation.
				ArrayList<Plan> goal = new ArrayList<Plan>();
				for(ArrayList<Plan> innerPlan : innerPlans) {
					for(Implementation impl : ImplementationManagerFactory.newInstance().getAlternatives(outer, context)) {
						Plan goalPlan = outer.clone();
						goalPlan.setIsGoal(true);
						goalPlan.setImplementation(impl);
						goalPlan.addChildren(innerPlan);
						goal.add(goalPlan);
					}
				}
				return goal;
			}
		} catch (MissingImplementationException e) {
			// A missing implementation is only printed; the caller sees null.
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Create goal states from the current state. We pop the lastly created goal states 
	 * from a stack; and combine this goal states with the input plan.
	 * 
	 * @param root the input plan/operator
	 * @param context the query context
	 * @return the goal states, or null if none can be created
	 * @throws CombinationException
	 */
	public ArrayList<Plan> expand(Plan root, final XTCxqueryContext context) throws CombinationException {
		
		// Wraps root so that createGoal receives its required single-element outer list.
		ArrayList<Plan> goal = new ArrayList<Plan>();
		goal.add(root);
		
		//handle access -> assign implementation
		if(root instanceof Access 
				|| root instanceof SplitRef 
				|| root instanceof Reference 
				|| root instanceof IndexAccess
				|| root.hasNoChildren()) {
	
			// Leaves get one goal per available implementation and consume nothing from the goal
			// stack.
			ArrayList<Plan> accesses = new ArrayList<Plan>();
			try {
				for(Implementation impl : ImplementationManagerFactory.newInstance().getAlternatives(root, context)) {
					Plan access = root.clone();
					access.setImplementation(impl);
					access.setIsGoal(true);
					accesses.add(access);
				}
			} catch (MissingImplementationException e) {
				e.printStackTrace();
			}
			return accesses;
		} 

		//combine childs, create goal state, and return goal state
		ArrayList<ArrayList<Plan>> childs = new ArrayList<ArrayList<Plan>>();
		// With more than one pending goal list, the child count decides how many lists are
		// consumed.
		if(this.getGoalStates().size() > 1) {
			// -1 means the count is variable and is taken from the tuple variables of the plan.
			int noChildren = root.getImplementation().getOperatorType().noChildren;
			if(noChildren == -1) {
				if(root instanceof Select)
					noChildren = ((Select) root).getTupleVariables().size();
				else if (root instanceof Merge )
					noChildren = ((Merge) root).getTupleVariables().size();
				else if (root instanceof TwigJoin)
					noChildren = ((TwigJoin) root).getTupleVariables().size();
				else
					throw new CombinationException("Cannot create combination");
			}
			if(noChildren == 1) {
				//singleton lists!
				for(Plan plan : this.getGoalStates().pop()) {
					ArrayList<Plan> list = new ArrayList<Plan>();
					list.add(plan);
					childs.add(list);
				}
			} else {
				// Pops noChildren lists; combine returns null when fewer than two lists arrive or
				// one is empty.
				childs = TransformationUtil.combine(this.getGoalStates(noChildren), noChildren);
			}
			return this.createGoal(goal, childs, context);

		} else if(this.getGoalStates().size() == 1) {
			// The whole remaining stack is passed as inner plans, then cleared so no list is
			// reused.
			ArrayList<Plan> successors = this.createGoal(goal, this.getGoalStates(), context);
			this.getGoalStates().clear();
			return successors;
		}

		// Reached only when the goal stack is empty.
		return null;
	}
	
	private Stack<ArrayList<Plan>> getGoalStates() {
		return this.goalStates;
	}
	
	/**
	 * Pops noOfStates lists, inserting at index 0 so the result keeps the original bottom-to-top
	 * order; null if too few lists exist.
	 */
	private Stack<ArrayList<Plan>> getGoalStates(int noOfStates) {
		Stack<ArrayList<Plan>> states = new Stack<ArrayList<Plan>>();
		
		if(noOfStates > this.goalStates.size())
			return null;
		
		for(int i = 0; i < noOfStates; i++) {
			ArrayList<Plan> tmp = this.goalStates.pop();
			states.add(0, tmp);
		}
		return states;
	}
	
	public void register(Transformation observer) {
		this.observers.add(observer);
	}

	public void unregister(Transformation observer) {
		this.observers.remove(observer);
	}	
}
