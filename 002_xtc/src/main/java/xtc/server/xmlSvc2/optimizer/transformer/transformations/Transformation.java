package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

/**
 * One rewrite rule of the optimizer. Implementations return null when the rule does not apply to
 * the given plan.
 */
public interface Transformation {
	
	/**
	 * Applying this transformation to a plan produces a new plan,
	 * equivalent with the initial one. This new equivalent plan is
	 * returned.
	 * 
	 * @param toApply The plan to which transformation has to be applied
	 * @param context
	 * 
	 * @return the new equivalent plan resulted by applying the transformation on toApply
	 */
	public Plan apply(Plan toApply, XTCxqueryContext context);
	
}
