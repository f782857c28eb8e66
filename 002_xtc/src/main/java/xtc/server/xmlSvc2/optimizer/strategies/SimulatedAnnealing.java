package xtc.server.xmlSvc2.optimizer.strategies;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * Simulated annealing over plans: worse neighbours are accepted while exp(-delta/temperature)
 * stays at or above a threshold, and the temperature shrinks geometrically.
 */
final class SimulatedAnnealing extends AbstractTopDownSearchStrategy {

	private int NO_LOCAL_OPTIMIZATION;
	private double TEMPERATURE_REDUCTION;
	private double TEMPERATURE_INITIALIZATION_FACTOR;
	
	private double EQUILIBRIUM_FACTOR;
	private int FROZEN_COUNT;
	private double FROZEN_TEMPERATURE;
	private double PROBABILITY_THRESHOLD;
	
	private double minCost;
	private Plan bestPlan;
	private double temperature;

	private int localOptimizationCount;
	private int costUnchangedCount;
	
	private EstimationVisitor estimator;
	
	private XTCxqueryContext context;
	
	SimulatedAnnealing(OptimizerConfig config, XTCxqueryContext context) {
		super(config, context);
		
		this.context = context;
		
		// All tuning values come from the configuration; a missing or malformed value makes
		// parsing throw here.
		this.NO_LOCAL_OPTIMIZATION = Integer.parseInt(config.getParameterValue("saNoLocalOptimizations"));
		this.TEMPERATURE_REDUCTION = Double.parseDouble(config.getParameterValue("saTemperatureReduction"));
		this.TEMPERATURE_INITIALIZATION_FACTOR = Double.parseDouble(config.getParameterValue("saTemperatureInitializationFactor"));

		this.EQUILIBRIUM_FACTOR = Double.parseDouble(config.getParameterValue("saEquilibriumFactor"));
		this.FROZEN_COUNT = Integer.parseInt(config.getParameterValue("saFrozenCount"));
		this.FROZEN_TEMPERATURE = Double.parseDouble(config.getParameterValue("saFrozenTemperature"));
		this.PROBABILITY_THRESHOLD = Double.parseDouble(config.getParameterValue("saProbabilityThreshold"));
		
		// -1.0 means no cost known yet; TwoPhaseOptimization overrides it through setMinCost
		// before initialize.
		this.minCost = -1.0;
	}

	@Override
	public void initialize(QgmOperator root) throws NodeInitializationException {
		try {
			// A null root skips base initialization; the caller must already have set the current
			// plan, locator and join count.
			if(root != null) {
				super.initialize(root);
			}
			
			Plan p = this.getCurrentPlan();
			
			estimator = this.getEstimationVisitor();
			
			/* 
			 * Start with the cost of the initial plan if no other optimization method
			 * has been run before, otherwise use the lowest cost that was found.  
			 */
			if(minCost == -1.0) {
				estimator.visit(p);
				minCost = estimator.getCost().getTotalCost();
				this.bestPlan = p;
			}
			
			// Temperature scales with the start cost, e.g. factor 2 and cost 500 give 1000.
			this.temperature = this.TEMPERATURE_INITIALIZATION_FACTOR * minCost;
			
			this.localOptimizationCount = 0;
			this.costUnchangedCount = 0;
		} 
		catch (VisitorException e) {
			throw new NodeInitializationException("Error while estimating the costs of the initial QEP",e);
		}
		catch (CostCalculationException e) {
			throw new NodeInitializationException("Error while calculating the costs of the initial QEP",e);
		}	
	}
	
	@Override
	public boolean localStop() {
		// Not used by search(), which ends each inner loop through equilibrium() instead.
		return(temperature < 1 && localOptimizationCount > this.NO_LOCAL_OPTIMIZATION);
	}

	@Override
	public void search() throws SearchSpaceExplorationException {
		try {
			while (!stop()) {
				if(debug) System.out.println("Global optimization temperature="+temperature+" unchangedCount="+costUnchangedCount);
				
				localOptimizationCount = 0;
				
				while(!equilibrium()) {
					if(debug) System.out.println("Local optimization..."+localOptimizationCount);

					Plan p = this.getNeighbour(this.getCurrentPlan());
					
					estimator.visit(p);
					double pCost = estimator.getCost().getTotalCost();
					
					// Neighbours are compared with the best cost seen so far, not with the current
					// plan's cost.
					double delta = pCost - minCost;
					
					if(delta <= 0) {
						bestPlan = p;
						minCost = pCost;
						this.setCurrentPlan(p);
						costUnchangedCount = 0;
					}
					else {
						// For delta 100 at temperature 1000, exp(-0.1) is about 0.905; with
						// threshold 0.9 the worse plan is accepted.
						if(Math.exp((-1)*(delta/this.temperature))>= PROBABILITY_THRESHOLD) {
							this.setCurrentPlan(p);
							// Accepting moves the search to the worse plan, while the best plan
							// and minCost stay those of the cheapest plan seen.
							costUnchangedCount = 0;
						}
						else {
							costUnchangedCount++;
						}
					}
					// The current plan moves to each accepted neighbour, so the next neighbour is
					// drawn from it.
					localOptimizationCount++;
				}
					
				temperature = this.reduce(temperature);
			}
			
			this.setCurrentPlan(bestPlan);
		} 
		catch (VisitorException e) {
			throw new SearchSpaceExplorationException("Error during cost estimation",e);
		}
		catch (CostCalculationException e) {
			throw new SearchSpaceExplorationException("Error during cost calculation",e);
		}
	}

	private boolean equilibrium() {
		// Ends once the count reaches factor times join count; a product of zero or less ends
		// the inner loop at once.
		return (localOptimizationCount >= (this.EQUILIBRIUM_FACTOR * this.getNoJoins()));
	}

	/**
	 * Reduce the current temperature by multiplying it with a reduction-constant
	 * 
	 * @param temperature
	 * @return the reduced temperature
	 */
	private double reduce(double temperature) {
		return temperature * this.TEMPERATURE_REDUCTION;
	}

	@Override
	public boolean stop() {
		// Equality on the count works only because each rejection adds exactly one and each
		// acceptance resets it to zero.
		return (this.temperature < this.FROZEN_TEMPERATURE 
				|| costUnchangedCount == this.FROZEN_COUNT);
	}
	
	protected void setMinCost(double minCost) {
		this.minCost = minCost;
	}
	
	protected void setBestPlan(Plan plan) {
		this.bestPlan = plan;
	}

	protected double getMinCost() {
		return this.minCost;
	}
}
