/*
 * Checked exception raised by plan generation; OptimizerImpl wraps it into an OptimizerException.
 */
package xtc.server.xmlSvc2.optimizer;

public class PlanEnumerationException extends Exception
{
	public PlanEnumerationException(){}
	public PlanEnumerationException(String message, Throwable cause){super(message, cause);}
	public PlanEnumerationException(String message){super(message);}
	public PlanEnumerationException(Throwable cause){super(cause);}
}
