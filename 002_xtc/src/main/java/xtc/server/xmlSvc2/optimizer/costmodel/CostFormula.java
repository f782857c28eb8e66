package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Model a formula, representing the cost of
 * the associated physical operator.
 *
 */
public interface CostFormula
{
	/** Default weight for all CPU cost factors */
	public static final double WEIGHT = 1;
	
	/** Hashing cost */
	public static final double HASHING_COST_CPU = 0.5;
	
	/** Cost of a single probing operation */
	public static final double PROBING_COST_CPU = 0.2;
	
	/** Comparison cost */
	public static final double COMPARISON_COST_CPU = 1;
	
	/** Grouping cost */
	public static final double GROUPING_COST_CPU = 1.001;
	
	/** Unnesting cost */
	public static final double UNNESTING_COST_CPU = 1.01;
	
	/** Sorting cost */
	public static final double SORTING_COST_CPU = 1.01;

	/** Page fetch cost IO */
	public static final double PAGEFETCH_COST_IO = 1.0025;
	
	/**
	 * Evaluates this formula with the given parameters.
	 * @throws CostCalculationException
	 * @see CostFormulaFactory#getFormula(xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator, Object...)
	 */
	public void evaluate() throws CostCalculationException;
	
	/**
	 * Returns the CPU cost after successful calculation.
	 * @return CPU cost
	 */
	public double getCpuCost();
	
	/**
	 * Returns the IO cost after successful calculation.
	 * @return IO cost
	 */
	public double getIoCost();

}
