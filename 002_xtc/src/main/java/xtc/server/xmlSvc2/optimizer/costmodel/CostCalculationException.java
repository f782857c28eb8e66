package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Model of an exception that occurred during cost calculation.
 *
 */
@SuppressWarnings("serial")
public class CostCalculationException extends Exception
{


	/**
	 * Thrown by evaluate in the formulas, mainly when the argument count is wrong.
	 */
	public CostCalculationException(String message)
	{
		super(message);
	}
	public CostCalculationException(){}

	public CostCalculationException(String message, Throwable cause)
	{
		super(message,cause);
	}

	public CostCalculationException(Throwable cause)
	{
		super(cause);
	}
}
