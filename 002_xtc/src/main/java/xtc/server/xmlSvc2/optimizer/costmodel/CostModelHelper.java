package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Contains some static helper methods to aid cost estimation.
 *
 */
public class CostModelHelper {
	/**
	 * Selects which special double value checkBounds replaces.
	 */
	enum Type
	{
		NaN, PINFTY, NINFTY
	}
	

	/**
	 * Compares the given parameters.
	 * @param target The actual value.
	 * @param compareTo A constant, specifying the type of comparison.
	 * @param newVal The value to be returned, if the comparison is successful.
	 * @return The new value or the actual value.
	 */
	public static double checkBounds(Type compareTo, double target, double newVal)
	{
		// Only the one selected value is replaced. For example, checkBounds(NaN, 0.0/0, 1) gives
		// 1, while checkBounds(NaN, 1.0/0, 1) returns infinity unchanged.
		double result = 0;
		
		switch(compareTo)
		{
			case NaN:
				result = Double.isNaN(target) ? newVal : target;
				break;
			case PINFTY:
				result = (target == Double.POSITIVE_INFINITY) ? newVal : target;
				break;
			case NINFTY:
				result = (target == Double.NEGATIVE_INFINITY) ? newVal : target;
				break;
			default: throw new RuntimeException(); //never reach here
		}
		
		return result;
	}

}
