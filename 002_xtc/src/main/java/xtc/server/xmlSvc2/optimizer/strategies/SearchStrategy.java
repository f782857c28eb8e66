package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * Common contract of all plan search strategies; callers initialize with a QGM root, then call
 * search().
 */
public interface SearchStrategy {
	
	/**
	 * Is called to initialize the search strategy.
	 * 
	 * @param root
	 * @throws NodeInitializationException 
	 */
	public void initialize(QgmOperator root) throws NodeInitializationException;
	
	/**
	 * Resets strategy state between uses.
	 */
	public void clear();
	
	/**
	 * The main-function to derive an optimal state in the search space
	 * 
	 * @throws SearchSpaceExplorationException 
	 */
	public void search() throws SearchSpaceExplorationException;
	
	/**
	 * Returns true if no more nodes or successor states will be created because of
	 * some search space bound is reached.
	 * 
	 * @return true no more nodes will be created
	 */
	public boolean stop();


	/**
	 * Stack of candidate lists that the search regards as goal states.
	 */
	public Stack<ArrayList<Plan>> getGoalStates();

	public EstimationVisitor getEstimationVisitor();
}
