/*
 * Implements the optimizer by delegating to a PlanGenerator that is built once per instance.
 * Plan-enumeration failures from construction or from optimization are rethrown as
 * OptimizerException.
 */
package xtc.server.xmlSvc2.optimizer;

import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * Main class of the query optimizer.
 */
class OptimizerImpl implements Optimizer 
{
	/**
	 * Generates the execution plans for a query.
	 */
	private PlanGenerator planGenerator;

	/**
	 * Building the PlanGenerator reads the optimizer configuration and chooses the search
	 * strategy, so configuration errors surface here.
	 */
	OptimizerImpl(XTCxqueryContext context) throws OptimizerException
	{
		try
		{
			this.planGenerator = new PlanGenerator(context);
		}
		catch(PlanEnumerationException e)
		{
			throw new OptimizerException(e);
		}
	}
	
	/**
	 * Each call reuses the same generator and its search strategy.
	 */
	public List<Plan> optimize(QgmOperator in, XTCxqueryContext transaction) throws OptimizerException 
	{
		try
		{
			return this.planGenerator.getBestPlan(in, transaction);
		}
		catch (PlanEnumerationException e) 
		{
			throw new OptimizerException("Error during query optimization",e);
		}
	}
}
