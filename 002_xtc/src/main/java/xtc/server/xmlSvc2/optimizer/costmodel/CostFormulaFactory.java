/*
 * Maps each PhysicalOperator to a newly created CostFormula that holds the caller's parameter
 * array unchecked. Each formula validates the parameters only when evaluate is called. Callers
 * then call evaluate on the returned formula and read its CPU and IO costs.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;

/**
 * Returns the associated {@link CostFormula} for
 * a given physical operator.
 * 
 */
public final class CostFormulaFactory
{
	/**
	 * Each call returns a new instance, so formulas are not shared between callers.
	 * DocumentRootAccess ignores the parameters, and DistinctDocOrder is costed with the same
	 * formula as Project.
	 */
	public static CostFormula getFormula(PhysicalOperator operator, Object... parameters)
	{
		if (operator == PhysicalOperator.DocumentRootAccess)
			return new DocumentAccessCostFormula();
		else if (operator == PhysicalOperator.DocumentIndexScan)
			return new DocumentIndexAccessCostFormula(parameters);
		else if (operator == PhysicalOperator.ElementIndexScan)
			return new ElementIndexAccessCostFormula(parameters);
		else if (operator == PhysicalOperator.PathIndexScan)
			return new PathIndexAccessCostFormula(parameters);
		else if (operator == PhysicalOperator.ContentIndexScan)
			return new ContentIndexAccessCostFormula(parameters);
		else if (operator == PhysicalOperator.CasIndexScan)
			return new CasIndexAccessCostFormula(parameters);
		
		else if (operator == PhysicalOperator.StackTree)
			return new StackTreeCostFormula(parameters);
		else if (operator == PhysicalOperator.NavTree)
			return new NavTreeCostFormula(parameters);
		else if (operator == PhysicalOperator.TwigOptimal)
			return new TwigOptimalCostFormula(parameters);
		
		else if(operator == PhysicalOperator.ValueNestedLoopsJoin)
			return new ValueNestedLoopsJoinCostFormula(parameters);
		else if(operator == PhysicalOperator.ValueMergeJoin)
			return new ValueMergeJoinCostFormula(parameters);
		else if(operator == PhysicalOperator.ValueHashJoin)
			return new ValueHashJoinCostFormula(parameters);
		else if(operator == PhysicalOperator.Unnest)
			return new UnnestCostFormula(parameters);
		else if(operator == PhysicalOperator.GroupBy)
			return new GroupingCostFormula(parameters);
		
		else if(operator == PhysicalOperator.Merge)
			return new MergeCostFormula(parameters);
		else if(operator == PhysicalOperator.Set)
			return new SetCostFormula(parameters);
		else if(operator == PhysicalOperator.Split)
			return new SplitCostFormula(parameters);
		else if(operator == PhysicalOperator.Sort)
			return new SortCostFormula(parameters);
		
		else if(operator == PhysicalOperator.Project)
			return new ProjectCostFormula(parameters);
		else if(operator == PhysicalOperator.DistinctDocOrder)
			return new ProjectCostFormula(parameters);
		else if(operator == PhysicalOperator.Select)
			return new TrivialCostFormula(parameters);

		// Any operator not matched above yields null, so callers must check for it before calling
		// evaluate.
		return null;
	}
}
