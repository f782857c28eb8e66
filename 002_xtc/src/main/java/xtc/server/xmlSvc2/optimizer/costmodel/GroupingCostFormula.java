package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Cost formula for the grouping operation.
 *
 */
final class GroupingCostFormula implements CostFormula
{
	private double ioCost;
	private double cpuCost;
	private Object[] parameters;

	/**
	 * Constructs a new formula instance.
	 * @param parameters A list of the required parameters in this order:
	 * <ol>
	 * <li>inputSizeIO</li>
	 * <li>inputSizeCPU</li>
	 * <li>numberOfGroups</li>
	 * </ol>
	 */
	GroupingCostFormula(Object[] parameters)
	{
		this.parameters = parameters;
	}
	
	@Override
	public void evaluate() throws CostCalculationException
	{
		// Exactly three boxed Double arguments are needed.
		if(this.parameters.length != 3 )
		{
			throw new CostCalculationException("Please provide the required number of parameters");
		}
		
		double inputSizeIO = (Double)parameters[0];
		double inputSizeCPU = (Double)parameters[1];
		double numberOfGroups = (Double)parameters[2];

		this.ioCost=inputSizeIO;
		// An infinite IO cost is capped at a large finite value so that later sums and comparisons
		// stay finite.
		this.ioCost= CostModelHelper.checkBounds(CostModelHelper.Type.PINFTY, this.ioCost, 1.7976931348623156E305);
		this.cpuCost=inputSizeCPU+(numberOfGroups*GROUPING_COST_CPU);
		// An infinite CPU sum in either direction falls back to numberOfGroups. Example: 100 +
		// 10*1.001 = 110.01.
		this.cpuCost = CostModelHelper.checkBounds(CostModelHelper.Type.PINFTY, this.cpuCost, numberOfGroups);
		this.cpuCost = CostModelHelper.checkBounds(CostModelHelper.Type.NINFTY, this.cpuCost, numberOfGroups);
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
