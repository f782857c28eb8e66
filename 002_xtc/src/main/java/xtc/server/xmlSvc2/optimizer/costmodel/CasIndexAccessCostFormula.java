/*
 * Estimates the IO and CPU cost of a content-and-structure index scan from index size and path
 * statistics. evaluate computes both values and stores them, and the getters only read them back,
 * so evaluate must run first or both read 0. Parameters must be boxed Long and Double values in
 * the documented order, or the casts throw ClassCastException.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Cost formula for a content-and-structure index scan.
 *
 */
public class CasIndexAccessCostFormula implements CostFormula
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
	public CasIndexAccessCostFormula(Object... parameters)
	{
		this.parameters = parameters;
	}
	
	@Override
	public void evaluate() throws CostCalculationException
	{
		// Only the count is checked here; types are checked by the casts below.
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
		
		// Average entries per distinct path. For example, 1000 results over 10 paths gives 100; 0
		// over 0 is NaN and becomes 1.
		double leafPages = CostModelHelper.checkBounds(CostModelHelper.Type.NaN, ((double)statsPathResultSizeThisDAG / statsNumberOfDistinctPathsInThisDAG), 1);
		// Selected entries divided by entries per path. With selectivity 0.1: 0.1 × 1000 = 100,
		// and 100 / 100 = 1 leaf page.
		leafPages = CostModelHelper.checkBounds(CostModelHelper.Type.NaN, indexSelectivity * statsPathResultSizeThisDAG, 100) / leafPages;
		// Index pages plus leaf pages, times the page fetch cost: with 50 pages, (50 + 1) × 1.0025
		// = 51.1275.
		this.ioCost = (indexNumberOfPages + CostModelHelper.checkBounds(CostModelHelper.Type.NaN, leafPages, statsPathResultSizeThisDAG)) * PAGEFETCH_COST_IO;
		this.cpuCost = statsPathResultSizeThisDAG * CPUCostPerNode;
		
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
