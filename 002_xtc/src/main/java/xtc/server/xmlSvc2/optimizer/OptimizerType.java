package xtc.server.xmlSvc2.optimizer;

/**
 * Enumerates all available optimization strategies of the XTC optimizer.
 * 
 */
public enum OptimizerType
{
	/**
	 * Names the available search strategies; which one runs is chosen by the configuration.
	 */
	FULL_ENUMERATIVE,
	RANDOM_ENUMERATIVE,
	SYSTEM_R,
	ITERATIVE_IMPROVEMENT,
	SIMULATED_ANNEALING,
	TWO_PHASE_OPTIMIZATION;
}
