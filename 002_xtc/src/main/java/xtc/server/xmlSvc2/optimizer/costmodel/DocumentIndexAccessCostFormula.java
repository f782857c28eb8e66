package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Cost formula for a document index scan.
 *
 */
final class DocumentIndexAccessCostFormula implements CostFormula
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
	 * <li>statsNodesMatchedByThisOperator</li>
	 * <li>CPUCostPerTup</li>
	 * </ol>
	 */
	public DocumentIndexAccessCostFormula(Object... parameters)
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
		long indexNumberOfRows = (Long) parameters[1];
		long statsNodesMatchedByThisOperator = (Long) parameters[2];
		double CPUCostPerTup = (Double) parameters[3];
		
		// Example: (20 pages + 80 rows)*1.0025 = 100.25.
		this.ioCost = (indexNumberOfPages + indexNumberOfRows) * PAGEFETCH_COST_IO;
		this.cpuCost = statsNodesMatchedByThisOperator * CPUCostPerTup;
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
