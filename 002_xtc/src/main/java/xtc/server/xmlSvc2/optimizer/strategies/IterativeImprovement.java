/*
 * Searches for a cheap plan by repeated local descent: each global round takes a neighbour of the
 * current plan, then keeps drawing neighbours of it and moves to any the estimator prices lower.
 * The cheapest end point over all rounds is kept and becomes the current plan when search ends.
 * initialize must run before search so the estimator is set, and getMinCost and getBestPlan are
 * read after search.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

final class IterativeImprovement extends AbstractTopDownSearchStrategy {
	
	private int NO_GLOBAL_OPTIMIZATION;
	
	private int NO_LOCAL_OPTIMIZATION;

	private EstimationVisitor estimator;
	
	private int globalOptimizationCount;
	
	private int localOptimizationCount;
	
	private double minCost;

	private Plan bestPlan;
		
	IterativeImprovement(OptimizerConfig config, XTCxqueryContext context) {
		super(config, context);
		
		this.NO_GLOBAL_OPTIMIZATION = Integer.parseInt(config.getParameterValue("iiNoGlobalOptimizations"));
		this.NO_LOCAL_OPTIMIZATION = Integer.parseInt(config.getParameterValue("iiNoLocalOptimizations"));
		
		// -1.0 marks that no round has finished yet, so the first round's cost is taken
		// unconditionally.
		minCost = -1.0;
		
		globalOptimizationCount = 0;
		localOptimizationCount = 0;
	}
	@Override
	public void initialize(QgmOperator root) throws NodeInitializationException {
		globalOptimizationCount = 0;
		localOptimizationCount = 0;

		super.initialize(root);
		
		estimator = super.getEstimationVisitor();
			
	}

	
	@Override
	public void search() throws SearchSpaceExplorationException {
		try {
			Plan neighbour;
			double neighbourCost;
			
			// With a limit of 2 the rounds numbered 0, 1 and 2 run, since stop only holds once the
			// count exceeds the limit.
			while (!this.stop()) {
				if(debug)System.out.println("Global optimization  "+globalOptimizationCount);
				
				// Each round restarts from the same plan, because the current plan is not changed
				// until the loop ends.
				neighbour = this.getNeighbour(this.getCurrentPlan());
				estimator.visit(neighbour);
				neighbourCost = estimator.getCost().getTotalCost();
				
				// The local count grows only on neighbours that are not cheaper, so each round
				// ends after the limit plus one such failures.
				localOptimizationCount = 0;
				
				while(!this.localStop()) {
					if(debug)System.out.println("Local optimization  "+localOptimizationCount);

					Plan newNeighbour = this.getNeighbour(neighbour);
					
					estimator.visit(newNeighbour);
					double newNeighbourCost = estimator.getCost().getTotalCost(); 
					
					if(newNeighbourCost < neighbourCost) {
						neighbour = newNeighbour;
						neighbourCost = newNeighbourCost;
					}
					else
						localOptimizationCount++;
				}
				
				if(minCost == -1.0) {
					minCost = neighbourCost;
					bestPlan = neighbour;
				}
				else if(neighbourCost < minCost) {
					minCost = neighbourCost;
					bestPlan = neighbour;
				}
				
				globalOptimizationCount++;
			}
		
			if(debug) System.out.println("Best plan costs: "+minCost);
			
			this.setCurrentPlan(bestPlan);
		} 
		catch (VisitorException e) {
			throw new SearchSpaceExplorationException("Error while exploring the search space",e);
		} 
		catch (CostCalculationException e) {
			throw new SearchSpaceExplorationException("Error during cost estimation",e);
		}
	}

	@Override
	public boolean stop() {
		return (globalOptimizationCount > NO_GLOBAL_OPTIMIZATION);
	}

	@Override
	public boolean localStop() {
		return (localOptimizationCount > NO_LOCAL_OPTIMIZATION);
	}
	
	protected double getMinCost() {
		return this.minCost;
	}
	
	protected Plan getBestPlan() {
		return this.bestPlan;
	}
}
