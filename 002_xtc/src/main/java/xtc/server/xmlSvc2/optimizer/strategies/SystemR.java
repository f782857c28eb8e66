package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.estimator.CostVector;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;

/**
 * Enumerative search whose pruning keeps only the cheapest estimated candidate.
 */
final class SystemR extends EnumerativeSearch {

	SystemR(OptimizerConfig config, XTCxqueryContext context) {
		super(config,context);
	}
	
	@Override
	public ArrayList<Plan> prune(ArrayList<Plan> candidates) {
		if(debug) System.out.println("Pruning...... "+(candidates.size()-1)+" candidates");
		if(debug) System.out.println("===================================================");
		
		ArrayList<Plan> result = new ArrayList<Plan>();
		
		// Return early so that candidates.get(0) and the loop never see an empty list.
		if(candidates.size()==0) return candidates;
		
		candidates = super.prune(candidates);
		
		/* 
		 * If we hit a DOA, there can only be one candidate which should be
		 * returned.
		 */
		if(this.nonDocumentAccess) {
			ArrayList<Plan> plans = new ArrayList<Plan>();
			plans.add(candidates.get(0));
			return plans;
		}
		
		/*
		 * In this way only the plan with minimum cost will be chosen.
		 */
		Plan min = null;
		double minCost = 0.0;
		
		for(Plan plan: candidates) {
			EstimationVisitor estimator = this.getEstimationVisitor();
			
			/*
			 * Estimate the costs of the candidate.
			 */	
			try {
				estimator.visit(plan);
				CostVector costs = estimator.getCost();
				
				double totalCost = costs.getTotalCost();
				
				// The first costed candidate always becomes min, even a navigational structural
				// join with selectivity <= 1.
				if(min == null) {
					min = plan;
					minCost = totalCost;
				}
				else if(totalCost < minCost) {
					if(plan instanceof StructuralJoin && 
							plan.getImplementation().getOperatorType() == PhysicalOperator.NavTree &&
							costs.getSelectivity() <= 1) {
						// a navigational structural join with selectivity <= 1 never replaces the current plan
					} else {
						min = plan;
						minCost = totalCost;
						if(debug) System.out.println("Cheapest plan has total cost of "+minCost);
					}
				}
				
			} 
			catch (VisitorException e) {
				// A candidate whose estimation fails is skipped; if all fail, min stays null and a
				// null is added to the result.
				e.printStackTrace();
				// let this candidate not be selected
			}
			catch (CostCalculationException e) { 
				e.printStackTrace();
				// let this candidate not be selected
			}	
		}

		if(debug) System.out.println("Choose ["+min.getImplementation().getOperatorType()+"] with minimal cost of "+minCost);
		
		result.add(min);
		
		if(debug) System.out.println("===================================================\n");
		return result;
	}
	
	private boolean onlyContainsDescAxis(TwigJoin twigJoin) {
		boolean onlyDescAxts = true;
		
		// axis codes 3 and 4 are the descendant axes
		for(AbstractTwigOptNode node: twigJoin.getTwigNodes()) {
			if(node.getAxis()!=XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP && node.getAxis()!=XTCxqueryAxisStep.DESCENDANT_STEP) {
				onlyDescAxts = false; 
				break;
			}
		}
		
		return onlyDescAxts;
	}
}
