package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Cost formula for the merge operation.
 * 
 */
public class MergeCostFormula implements CostFormula
{
	private Object[] parameters;
	private double ioCost;
	private double cpuCost;

	/**
	 * Constructs a new formula instance.
	 * @param parameters A list of the required parameters in this order:
	 * <ol>
	 * <li>allocationCost</li>
	 * <li>n</li>
	 * <li><b>n</b> multiple times of ioCost for every child</li>
	 * <li><b>n</b> multiple times of cpuCost for every child</li>
	 * <li><b>n</b> multiple times of selectivity for every child</li>
	 * </ol>
	 */
	MergeCostFormula(Object[] parameters)
	{
		this.parameters = parameters;
	}
	
	@Override
	public void evaluate() throws CostCalculationException
	{
		// Only an empty array is rejected. Too few values for n make arraycopy throw
		// IndexOutOfBoundsException.
		if(this.parameters.length == 0 )
		{
			throw new CostCalculationException("Please provide the correct number of parameters");
		}
		
		/* first parameter rulFORextract(::id) -> MERGE1 has only one kid,
		 * rulAPPLYFORextract(x, y) -> MERGE1 has two kids */
		double allocationCost = ((Double)parameters[0]); 
		// n must be a boxed Integer and sets how many values each of the three arrays takes.
		int numberOfChildren = (Integer)parameters[1];
		Object[] ioCosts = new Object[numberOfChildren];
		Object[] cpuCosts = new Object[numberOfChildren];
		Object[] selectivities = new Object[numberOfChildren];
		
		System.arraycopy(parameters, 2, ioCosts, 0, numberOfChildren);
		System.arraycopy(parameters, numberOfChildren + 2, cpuCosts, 0, numberOfChildren);
		System.arraycopy(parameters, (numberOfChildren * 2) + 2, selectivities, 0, numberOfChildren);
				
		this.ioCost=0;
		this.cpuCost=0;
		// Child selectivities are multiplied together, and the product scales the allocation cost.
		// Example: 0.5*0.2*10 = 1.
		double inter=1;
		for(int i=0;i<ioCosts.length;i++)
			this.ioCost+=(Double)ioCosts[i];
		for(int i=0;i<cpuCosts.length;i++)
			this.cpuCost+=(Double)cpuCosts[i];
		for(int i=0;i<selectivities.length;i++)
			inter*=(Double)selectivities[i];
		this.cpuCost+=inter*allocationCost;
		// Infinite sums are capped at a large finite value.
		this.ioCost= CostModelHelper.checkBounds(CostModelHelper.Type.PINFTY, this.ioCost, 1.7976931348623158E304);
		this.cpuCost= CostModelHelper.checkBounds(CostModelHelper.Type.PINFTY, this.cpuCost, 1.7976931348623158E304);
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
