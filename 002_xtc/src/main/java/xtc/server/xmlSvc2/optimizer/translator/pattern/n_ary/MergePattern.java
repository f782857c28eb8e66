/*
 * Translates a Merge plan node into a chain of PAL operators and pushes that chain onto the
 * translation context. The merge operator takes as inputs the operators already pushed for the
 * plan's children, one per tuple variable. It is then wrapped, in this order, by an optional
 * select, a sort-project or project, a DdoCpCs step and a tuple sort. Which of two construction
 * paths is taken depends on whether the sorting specification covers every tuple variable the
 * projection outputs, and both end by pushing the top operator and marking the plan translated.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalMergeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class MergePattern extends AbstractPattern {

	/**
	 * Pattern is:
	 * Merge
	 */
	public MergePattern() {
		// The pattern tree is only a Merge root; no child pattern nodes are added.
		PatternNode pattern = new PatternNode(Merge.class);
		super.setParentNode(pattern);
	}

	protected void translate(Plan plan, TranslationContext translationContext, ArrayList<Plan> targets) throws TranslationException {

		// Plans that are not Merge fall through to the return without touching the context or the
		// translated flag.
		if (plan instanceof Merge) {

			try {
				Merge mergePlan = (Merge) plan;

				// read the specifications to build the PAL Operators
				QgmExpression predicates = null;
				QgmSortingSpecification sorting = null;
				QgmProjectionSpecification projection = null;
				ArrayList<QgmExpression> predicatePerTuple = null;

				// Predicate and sorting stay null when absent, and the later steps then skip the
				// select and sort-project wrappers.
				if (mergePlan.getPredicate() != null)
					predicates = mergePlan.getPredicate();

				if (mergePlan.getSortingSpecification() != null)
					sorting = mergePlan.getSortingSpecification();
				if (mergePlan.getProjectionSpecification() != null)
					projection = mergePlan.getProjectionSpecification();

				QgmMergeSpecification mergeSpecification = mergePlan.getMergeSpecification();
				// The XTCexception raised here is caught below and rethrown as a
				// TranslationException.
				if (mergeSpecification == null) {
					throw new XTCexception("No merge specification found");
				}

				// retrieve the tuple variables and check if there is an outer
				// input
				ArrayList<QgmTupleVariable> inputTupleVariables = mergePlan.getTupleVariables();
				QgmTupleVariable tmpTuple;
				int outerInputPosition = -1;
				// Only the first outer tuple variable is recorded: variables [a, b(outer),
				// c(outer)] give 1, and with no outer variable the position stays -1.
				for (int i = 0; i < inputTupleVariables.size(); i++) {
					tmpTuple = inputTupleVariables.get(i);
					if (tmpTuple.isOuter()) {
						outerInputPosition = i;
						break;
					}
				}
				
				
				// Create PAL Operators

				PalMergeOperator pMerge;
				PalAbstractOperator currOperator = null;
				
				
				
				// allResultChildrenPresent is cleared as soon as one projected reference is
				// missing from the sort spec. allChildrenSortingAvail becomes true only once the
				// sort-project path has built the operators, which makes the general path below be
				// skipped.
				boolean allResultChildrenPresent = true;
				boolean allChildrenSortingAvail = false;
								
				if (sorting != null){
					// test whether select and project columns are subset of sort columns
					
					ArrayList<QgmExpression> outputExpr = projection.getOutputExpressions();
					QgmExpression tmpExpr;
					ArrayList<QgmTupleVariable> exprTupVarRef = new ArrayList<QgmTupleVariable>();
					ArrayList<QgmTupleVariableRef> tmpVar;
					
					// The break leaves only the current expression's reference loop, so later
					// expressions are still scanned, but once the flag is false it stays false.
					for (Iterator iterator = outputExpr.iterator(); iterator.hasNext();) {
						tmpExpr = (QgmExpression) iterator.next();
						tmpVar = tmpExpr.getTupleVariableRefs();
						for (Iterator iterator2 = tmpVar.iterator(); iterator2.hasNext();) {
							QgmTupleVariableRef ref = (QgmTupleVariableRef) iterator2.next();
							if (! sorting.containsTupVarRef(ref)){
								allResultChildrenPresent = false;
								break;
								
							} 
							else exprTupVarRef.add(ref.getTupleVariable());
						}
					}
						
					// Reached only when sorting exists and covers every projected reference; any
					// select sits between the merge and the sort-project.
					if (allResultChildrenPresent){
						// create sort project pull
						allChildrenSortingAvail = true;
						predicatePerTuple = null;
						// Inputs are popped in reverse, as on the general path below.
						pMerge = new PalMergeOperator(translationContext.getXQueryContext(), inputTupleVariables, mergeSpecification, outerInputPosition);
						PalOperator[] sortInputs = new PalOperator[inputTupleVariables.size()];
						// With three inputs the first pop fills index 2, then 1, then 0, so the
						// most recently pushed operator becomes the last input.
						for (int i = sortInputs.length - 1; i >= 0; i--)
							sortInputs[i] = translationContext.pop();
						((PalAbstractTupleGenerator) pMerge).setInputOperators(sortInputs);

						currOperator = pMerge;
						
						// hash the tupleVariables to the plan
						TranslatorHelp.hashTupleGenerator(translationContext, plan, pMerge);

						// Create selects if necessary
						if (predicates != null && currOperator != null)
							currOperator = new PalSelectOperator(translationContext.getXQueryContext(), predicates, currOperator, pMerge, true, inputTupleVariables);

						currOperator = new PalSortProjectOperator(translationContext.getXQueryContext(), sorting, projection, currOperator, pMerge, true);
					}
				}
				
				// General path, used when sorting is absent or does not cover the projected
				// references.
				if (! allChildrenSortingAvail){
					predicatePerTuple = null;
					pMerge = new PalMergeOperator(translationContext.getXQueryContext(), inputTupleVariables, mergeSpecification, outerInputPosition);

					currOperator = pMerge;
					
					// hash the tupleVariables to the plan
					TranslatorHelp.hashTupleGenerator(translationContext, plan, pMerge);
					

					// Setting inputs
					int arity = inputTupleVariables.size();
					PalOperator[] inputs = new PalOperator[arity];
					for (int i = arity - 1; i >= 0; i--)
					{
						inputs[i] = translationContext.pop();
					}

					((PalAbstractTupleGenerator) currOperator).setInputOperators(inputs);
					
					
					// Create selects if necessary
					if (predicates != null && currOperator != null)
						currOperator = new PalSelectOperator(translationContext.getXQueryContext(), predicates, currOperator, pMerge, true, inputTupleVariables);
	
					// With sorting, sorting and projection are applied by one operator; otherwise
					// a plain project is added only when a projection exists.
					if (sorting != null && currOperator != null) {
						currOperator = new PalSortProjectOperator(translationContext.getXQueryContext(), sorting, projection, currOperator, pMerge, true);
	
					} else if (projection != null) {
						currOperator = new PalProjectOperator(translationContext.getXQueryContext(), projection, currOperator, pMerge, true);
					}				
				}
				
				
				// This step and the tuple sort below apply on both paths. DdoCpCs is stacked when
				// the projection needs context size, context position or distinct document order,
				// and a tuple sort follows when it defines an output ordering.
				if (projection.getContextSize() || projection.getContextPosition() || projection.getDistinctDocOrder() )
				{
					currOperator = new PalDdoCpCsOperator(translationContext.getXQueryContext(), projection, currOperator);
				}
				
				
				if (projection.hasOutputOrdering())
				{
					currOperator = new PalTupleSortOperator(translationContext.getXQueryContext(), currOperator, projection.getOutputOrdering());
				}

				// The finished chain replaces the popped child operators on the context stack.
				if (currOperator != null)
				{
					translationContext.push(currOperator);
				}
				else
				{
					throw new TranslationException("Could not translate the Merge plan");
				}

				// Set only after a successful push.
				plan.setTranslated(true);
				
			} 
			catch (XTCexception e) {
				
				// The original XTCexception is kept as the cause.
				throw new TranslationException("Could not translate the merge plan", e);
			}
			
		}

		return;
	}


}
