/*
 * Runs iterative improvement first, then simulated annealing seeded with the plan and cost it
 * found, so annealing starts from a low-cost plan instead of the initial one. Only the inner
 * iterative-improvement strategy is initialized with the query root; the annealer gets its
 * locator, join count and plans through setters before its own initialization.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

final class TwoPhaseOptimization extends AbstractTopDownSearchStrategy {

	private IterativeImprovement ii;
	private SimulatedAnnealing sa;
	
	TwoPhaseOptimization(OptimizerConfig config, XTCxqueryContext context) {
		super(config, context);
		
		ii = new IterativeImprovement(config, context);
		sa = new SimulatedAnnealing(config, context);
	}

	@Override
	public void initialize(QgmOperator root) throws NodeInitializationException {
		ii.initialize(root);
	}

	@Override
	public boolean localStop() {
		return true;
	}

	@Override
	public void search() throws SearchSpaceExplorationException {
		if(debug) System.out.println("1st phase: Optimization using Iterative Improvement");
		
		ii.search();
		
		Plan bestPlan = ii.getBestPlan();
		double minCost = ii.getMinCost();
		
		if(debug) System.out.println("Starting Simulated Annealing...");

		sa.setBestPlan(bestPlan);
		sa.setCurrentPlan(bestPlan);
		sa.setMinCost(minCost);
		sa.setLocator(ii.getLocator());
		sa.setNoJoins(ii.getNoJoins());
		
		try {
			// A null root skips the base initialization, and since minCost was set above it is no
			// longer -1, so the annealer keeps the seeded plan and sets its start temperature from
			// that cost.
			sa.initialize(null);
		} catch (NodeInitializationException e) {
			throw new SearchSpaceExplorationException("Error while initializing the Simulated Annealing algorithm",e);
		}
		
		sa.search();
		
		// The annealer's search ends by making its best plan current, so that plan is what this
		// strategy exposes.
		this.setCurrentPlan(sa.getCurrentPlan());
		
		if(debug) System.out.println("Initial plan costs "+minCost
				+", best plan costs: "+sa.getMinCost());
	}

	@Override
	public boolean stop() {
		return true;
	}
}
