/*
 * Estimates the IO and CPU cost of a content index scan. The IO cost is computed exactly as for
 * the content-and-structure scan, but the CPU cost is scaled by selectivity. evaluate must run
 * before the getters, which otherwise return 0. The five parameters must be boxed Long and Double
 * values in the documented order.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Cost formula for a content index scan.
 *
 */
public class ContentIndexAccessCostFormula implements CostFormula
{
	private Object[] parameters;
	private double ioCost;
	private double cpuCost;

	/**
	 * Constructs a new formula instance.
	 * @param parameters A list of the required parameters in this order:
	 * <ol>
	 * <li>indexNumberOfPages</li>
	 * <li>statsNumberOfDistinctPathsInThisDAG</li>
	 * <li>statsPathResultSizeThisDAG</li>
	 * <li>indexSelectivity</li>
	 * <li>CPUCostPerNode</li>
	 * </ol>
	 */
	public ContentIndexAccessCostFormula(Object... parameters)
	{
		this.parameters = parameters;
	}
	
	@Override
	public void evaluate() throws CostCalculationException
	{
		if(this.parameters.length != 5 )
		{
			throw new CostCalculationException("Please provide the required number of parameters");
		}
		
		long indexNumberOfPages = (Long) this.parameters[0];
		long statsNumberOfDistinctPathsInThisDAG = (Long) this.parameters[1];
		long statsPathResultSizeThisDAG = (Long) this.parameters[2];
		double indexSelectivity = (Double) this.parameters[3];
		// A NaN selectivity falls back to 0.333.
		indexSelectivity = CostModelHelper.checkBounds(CostModelHelper.Type.NaN, indexSelectivity, 0.333);
		double CPUCostPerNode = (Double) this.parameters[4];
		
		// Result size per distinct path; for example 1000 / 10 = 100, and 0 / 0 is NaN and becomes
		// 1.
		double indexSelectionValue = CostModelHelper.checkBounds(CostModelHelper.Type.NaN, ((double)statsPathResultSizeThisDAG / statsNumberOfDistinctPathsInThisDAG), 1);
		// Selected entries over entries per path: 0.1 × 1000 / 100 = 1.
		indexSelectionValue = CostModelHelper.checkBounds(CostModelHelper.Type.NaN, indexSelectivity * statsPathResultSizeThisDAG, 100) / indexSelectionValue;
		// If the page estimate is NaN, the whole path result size is charged as pages instead.
		this.ioCost = (indexNumberOfPages + CostModelHelper.checkBounds(CostModelHelper.Type.NaN, indexSelectionValue, statsPathResultSizeThisDAG)) * PAGEFETCH_COST_IO;
		// Only selected nodes are charged: 1000 × 0.1 × 0.01 per node = 1.0.
		this.cpuCost = statsPathResultSizeThisDAG * indexSelectivity * CPUCostPerNode;
	}

	@Override
	public double getCpuCost()
	{
		return this.cpuCost * WEIGHT;
	}

	@Override
	public double getIoCost()
	{
		return this.ioCost;
	}

}
