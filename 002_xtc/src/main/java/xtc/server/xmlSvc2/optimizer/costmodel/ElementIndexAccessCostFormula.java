package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Cost formula for an element index scan.
 * 
 */
final class ElementIndexAccessCostFormula implements CostFormula
{
	
	private Object[] parameters;
	private double ioCost;
	private double cpuCost;
	
	/**
	 * Constructs a new formula instance.
	 * @param parameters A list of the required parameters in this order:
	 * <ol>
	 * <li>indexNumberOfPages</li>
	 * <li>indexNumberOfRows</li>
	 * <li>statsNodeMatchesForThisTag</li>
	 * <li>CPUCostPerTupForElementIndex</li>
	 * </ol>
	 */
	ElementIndexAccessCostFormula(Object... parameters)
	{
		this.parameters = parameters;		
	}

	@Override
	public void evaluate() throws CostCalculationException
	{
		// Exactly four arguments are needed: three boxed Long values and then a Double, otherwise
		// the casts throw ClassCastException.
		if(this.parameters.length != 4 )
		{
			throw new CostCalculationException("Please provide the required number of parameters");
		}
		
		long indexNumberOfPages = (Long) parameters[0];
		long indexNumberOfRows =  (Long) parameters[1];
		long statsNodeMatchesForThisTag =  (Long) parameters[2];
		double CPUCostPerTupForElementIndex =  (Double) parameters[3];
		
		// Pages and rows are each charged one page fetch. Example: (20+80)*1.0025 = 100.25.
		this.ioCost = (indexNumberOfPages + indexNumberOfRows) * PAGEFETCH_COST_IO;
		this.cpuCost = statsNodeMatchesForThisTag * CPUCostPerTupForElementIndex;
	}

	@Override
	public double getCpuCost()
	{
		return this.cpuCost*WEIGHT;
	}

	@Override
	public double getIoCost()
	{
		return this.ioCost;
	}

}
