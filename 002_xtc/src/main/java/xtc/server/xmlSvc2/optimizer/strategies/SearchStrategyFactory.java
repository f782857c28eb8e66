/*
 * Turns the optimizer type read from the configuration into a new search strategy, so callers get
 * the SearchStrategy interface without reaching the package-private strategy classes. Each call
 * builds a fresh instance from the given configuration and context.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.OptimizerType;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.configuration.UnsupportedOptimizerTypeException;

public final class SearchStrategyFactory {

	private SearchStrategyFactory() { }

	
	/**
	 * 
	 * @param configuration
	 * @param context
	 * @return a new instance of a search strategy
	 * @throws SearchStrategyInstantiationException
	 */
	public static final SearchStrategy newInstance(OptimizerConfig configuration, XTCxqueryContext context) throws SearchStrategyInstantiationException {
		OptimizerType type = null;
		// An unsupported type in the configuration surfaces as this factory's own exception, with
		// the original kept as cause.
		try {
			type = configuration.getType();
		}
		catch(UnsupportedOptimizerTypeException e) {
			throw new SearchStrategyInstantiationException("Could not instantiate search strategy of unsupported type",e);
		}
		
		switch(type) {
		case FULL_ENUMERATIVE: return new EnumerativeSearch(configuration,context);
		case SYSTEM_R: return new SystemR(configuration,context);
		case RANDOM_ENUMERATIVE: return new RandomEnumerativeSearch(configuration,context);
		case ITERATIVE_IMPROVEMENT: return new IterativeImprovement(configuration,context);
		case SIMULATED_ANNEALING: return new SimulatedAnnealing(configuration,context);
		case TWO_PHASE_OPTIMIZATION: return new TwoPhaseOptimization(configuration,context);
		// Reached for any enum value without a case above, and names that value in the message.
		default: throw new SearchStrategyInstantiationException("Could not instantiate search strategy "+type.name());
		}
	}
}
