package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Cost formula for a document access.
 * 
 */
final class DocumentAccessCostFormula implements CostFormula
{

	/**
	 * A fixed cost of one unit of CPU and one of IO, with no parameters.
	 */
	@Override
	public void evaluate() throws CostCalculationException
	{
		; // nothing to do here
	}

	@Override
	public double getCpuCost()
	{
		return 1 * WEIGHT;
	}

	@Override
	public double getIoCost()
	{
		return 1;
	}

}
