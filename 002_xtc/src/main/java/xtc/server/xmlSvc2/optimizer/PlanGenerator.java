/*
 * Wraps a configured search strategy and turns one search into a list of plans. The constructor
 * loads the current optimizer configuration from the file named in the server config, reads an
 * optional plan index range and asks the factory for a matching strategy. getBestPlan initializes
 * the strategy with the QGM root, runs the search, takes the first goal-state list as the plans,
 * clears the strategy and can cut the list down to the configured range. The strategy is created
 * only in the constructor, so it is reused between calls.
 */
package xtc.server.xmlSvc2.optimizer;

import java.util.ArrayList;
import java.util.List;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.configuration.ConfigFactory;
import xtc.server.xmlSvc2.optimizer.configuration.ConfigInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfigurations;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.strategies.SearchSpaceExplorationException;
import xtc.server.xmlSvc2.optimizer.strategies.SearchStrategy;
import xtc.server.xmlSvc2.optimizer.strategies.SearchStrategyFactory;
import xtc.server.xmlSvc2.optimizer.strategies.SearchStrategyInstantiationException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * Initializes the query optimizer. The primary task of the class is to choose the correct
 * search strategy according to a given configuration.
 */
final class PlanGenerator
{
	/**
	 * Config key of the configuration file which is used for a query optimization.
	 */
	private final static String QUERY_OPTIMIZER_CONFIG_FILE = "xtc.server.xmlSvc.Optimizer.PlanGenerator.configFile";
	
	private SearchStrategy searchStrategy;
	
	private OptimizerConfig config;
	
	/**
	 * -1 means not configured; the range is applied only when both bounds are set.
	 */
	private int firstPlanNo = -1;
	
	private int lastPlanNo = -1;
	
	private final static boolean DEBUG = false;
	
	PlanGenerator(XTCxqueryContext ctx) throws PlanEnumerationException
	{
		try 
		{
			OptimizerConfigurations fac = ConfigFactory.newInstance(Config.getString(QUERY_OPTIMIZER_CONFIG_FILE));
			this.config = fac.getCurrentOptimizerConfiguration();
			
			// Values must be decimal integers; otherwise Integer.parseInt throws an unchecked
			// NumberFormatException, which is not wrapped like the other constructor errors.
			if(this.config.parameterExists("firstPlanNo"))
				this.firstPlanNo = Integer.parseInt(this.config.getParameterValue("firstPlanNo"));
			
			if(this.config.parameterExists("lastPlanNo"))
				this.lastPlanNo = Integer.parseInt(this.config.getParameterValue("lastPlanNo"));
				
			// Strategy instantiation errors and configuration errors are both translated into
			// PlanEnumerationException below.
			this.searchStrategy = SearchStrategyFactory.newInstance(this.config,ctx);
		} 
		catch (SearchStrategyInstantiationException e) 
		{
			throw new PlanEnumerationException(e);
		} 
		catch (ConfigInitializationException e)
		{
			throw new PlanEnumerationException("Error while reading the configuration file", e);
		}
	}
	
	List<Plan> getBestPlan(QgmOperator operator, XTCxqueryContext ctx) throws PlanEnumerationException
	{
		Plan plan;
		List<Plan> plans = new ArrayList<Plan>();
		List<ArrayList<Plan>> goalStates;
		
		try
		{			
			// Initialization must come before search; a failure in either step is wrapped with a
			// message that names the failed phase.
			this.searchStrategy.initialize(operator);
			this.searchStrategy.search();
		}
		catch (NodeInitializationException e) 
		{
			throw new PlanEnumerationException("Could not intialize the search space",e);
		}
		catch(SearchSpaceExplorationException e)
		{
			throw new PlanEnumerationException("Error while exploring the search space",e);
		}
		
		goalStates = this.searchStrategy.getGoalStates();

		// Only the first list of goal states is read, so the strategy must report at least one;
		// its elements become the returned plans in the same order.
		ArrayList<?> g = goalStates.get(0);
		for(int i=0; i<g.size(); i++)
			plans.add((Plan)g.get(i));
		
		// release memory consumed by the search strategy
		this.searchStrategy.clear();
		
		// The bounds are inclusive indexes into that first list, so firstPlanNo 2 and lastPlanNo 4
		// select its third to fifth plans. Both bounds must lie within the list, or get throws
		// IndexOutOfBoundsException, and the selection replaces the full list.
		if(this.firstPlanNo != -1 && this.lastPlanNo != -1)
		{
			ArrayList<Plan> p = new ArrayList<Plan>();
			
			for(int i=this.firstPlanNo; i<=this.lastPlanNo; i++)
			{
				p.add((Plan)g.get(i));
			}
			
			plans = p;
		}

		// DEBUG is a constant false, so this printing runs only when it is set to true.
		if(DEBUG)
		{
			for(int i=0; i<plans.size(); i++)
			{
				plan = plans.get(i);
				System.out.println(plan.toString());
				System.out.println("########################");
			}
		}
		
		return plans;
	}
}
