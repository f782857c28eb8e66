package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.Transformation;

/**
 * Transformer interface.
 */
public interface Transformer
{
	/**
	 * Gets the successor QEPs for the passed in plan using the transformation
	 * rules configured
	 * 
	 * @param parentPlan Parent plan to get successors for
	 * @param queryContext Query context
	 * @return the successors <List> of the passed in plan
	 */
	List<Plan> getSuccessors(Plan parentPlan, XTCxqueryContext queryContext);
	
	/**
	 * Expands the passed in QEP.
	 * 
	 * @param queryPlan Plan to expand
	 * @param queryContext Query context
	 * @return the extended QEP
	 * @throws CombinationException When there are combination errors
	 */
	ArrayList<Plan> expand(Plan queryPlan, XTCxqueryContext queryContext) throws CombinationException;
	
	
	/**
	 * Register the transformation.
	 * 
	 * @param transformation Transformation
	 */
	void register(Transformation transformation);
	
	
	/**
	 * Unregister the transformation.
	 * 
	 * @param transformation Transformation
	 */
	void unregister(Transformation transformation);
}
