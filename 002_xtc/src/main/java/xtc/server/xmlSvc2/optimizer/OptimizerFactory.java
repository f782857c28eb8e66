/*
 * Creates optimizers; the private constructor prevents instances, and every optimizer returned is
 * an OptimizerImpl.
 */
package xtc.server.xmlSvc2.optimizer;

import xtc.server.xmlSvc2.XTCxqueryContext;

public final class OptimizerFactory
{
	private OptimizerFactory()
	{
		
	}
	
	public static final Optimizer newOptimizer(XTCxqueryContext context) throws OptimizerException
	{
		return new OptimizerImpl(context);
	}
}
