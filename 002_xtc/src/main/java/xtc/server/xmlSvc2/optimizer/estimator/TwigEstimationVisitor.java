package xtc.server.xmlSvc2.optimizer.estimator;

import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;

/**
 * interface for the work to do to estimate twig-cost.
 * This interface is used to create visitors for every 
 * access they have to walk through and step they are calculating.
 * 
 */
interface TwigEstimationVisitor {

	/**
	 * 
	 * @param node
	 */
	public void visit(AbstractTwigOptNode node);
	
}
