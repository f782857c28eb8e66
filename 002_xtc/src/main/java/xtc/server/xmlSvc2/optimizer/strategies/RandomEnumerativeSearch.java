/*
 * Prunes enumerated candidates by keeping one chosen uniformly at random instead of costing them;
 * lists of zero or one candidate come back unchanged.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.Random;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

final class RandomEnumerativeSearch extends EnumerativeSearch {

	private Random random;

	RandomEnumerativeSearch(OptimizerConfig config, XTCxqueryContext context) {
		super(config, context);
		
		random = new Random();
	}
	
	@Override
	public ArrayList<Plan> prune(ArrayList<Plan> candidates) {
		ArrayList<Plan> result = new ArrayList<Plan>();
		
		// For three candidates nextInt(3) yields 0, 1 or 2, each equally likely; smaller lists are
		// returned as the same object, not a copy.
		if(candidates.size() > 1) {
			Plan randomCandidate = candidates.get(random.nextInt(candidates.size()));
			
			result.add(randomCandidate);
			return result;
		} 
		else
			return candidates;
	}
}
