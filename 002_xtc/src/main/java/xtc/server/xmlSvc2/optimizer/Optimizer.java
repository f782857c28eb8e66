package xtc.server.xmlSvc2.optimizer;

import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * Entry point of the optimizer; obtain instances through OptimizerFactory, which binds each one to
 * a query context.
 */
public interface Optimizer 
{
	/**
	 * This method optimizes the given query, which is represented as an
	 * QGM graph. 
	 * @param in a resolved and simplified QGM graph that represents the
	 * query. 
	 * @param transaction the transaction context related to the current
	 * execution of the optimizer.
	 * @return a list of possible execution plans for the given query.
	 * @throws OptimizerException occurs if the optimizer is not configured correctly. 
	 */
	public List<Plan> optimize(QgmOperator in, XTCxqueryContext transaction) throws OptimizerException;
}
