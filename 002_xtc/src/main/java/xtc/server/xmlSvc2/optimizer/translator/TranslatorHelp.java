package xtc.server.xmlSvc2.optimizer.translator;

import java.util.ArrayList;
import java.util.HashSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.ParentResolutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalCasIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Stateless helpers shared by the translation patterns; every method is static.
 */
public class TranslatorHelp {
	/** This methods injects a sort operator on top of the specified input operator.
	 *  A CAS index scan input always gets a sort operator; other inputs get one
	 *  unless they are access or sort operators or no tuple variable reference is given.
	 *   
	 * @param ctx
	 * @param lastVisitedTvRef the last joined tuple variable
	 * @param leftInput the input operator
	 * @return the left input operator or a sort operator on top of it
	 * @throws XTCexception 
	 */
	public static PalOperator injectSortOperator(TranslationContext ctx,
			QgmTupleVariableRef lastVisitedTvRef, PalOperator leftInput) throws XTCexception {
		// A CAS index scan always gets a sort. Other inputs get one only when they are neither
		// access nor sort operators and a tuple variable reference is given.
		if((leftInput instanceof PalCasIndexScan) ||
			(!(leftInput instanceof PalAbstractAccessOperator) && 
			!(leftInput instanceof PalTupleSortOperator) &&
			(lastVisitedTvRef != null))) { 
			// For a CAS index scan with a null reference this line throws NullPointerException.
			int[] mask = new int[] {lastVisitedTvRef.getProjectionMask()}; 
			leftInput = new PalTupleSortOperator(ctx.getXQueryContext(),leftInput,mask);
		}
		return leftInput;
	}
	
	/** This method injects a ParentResolutionOperator on top of a CAS index scan input
	 *  of a stack tree join operator
	 * @param ctx the plan translation context
	 * @param palStackTreeJoin the physical join operator
	 * @param rightInput the input
	 */
	public static PalOperator injectResolutionOperator
			(TranslationContext ctx, PalOperator palStackTreeJoin,
			 PalOperator rightInput) { 
		// Only stack tree joins take a resolution operator; any other join gets the input back
		// unchanged.
		if (palStackTreeJoin instanceof PalStackTreeOperator) {
			if(rightInput instanceof PalCasIndexScan) {
				return new ParentResolutionOperator(rightInput, ctx.getXQueryContext());
			}
		}
		return rightInput;
	}
	
	/** 
	 * This method returns the list of independent 'for' tuple variables, which can be rewritten,
	 * because the predicate's tuple variable references are (i) not used by the projection
	 * specification, (ii) not used for sorting, (iii) not used by correlated operators, and the
	 * tuple variable is referenced exactly once within the predicate.
	 * 
	 * @param select
	 * @throws XTCexception 
	 */
	public static ArrayList<QgmTupleVariable> getRewriteableTupleVariables(Select select) throws XTCexception {
		// Result order follows the select's tuple variable order; an empty list means nothing can
		// be rewritten.
		ArrayList<QgmTupleVariable> dependentTuples = new ArrayList<QgmTupleVariable>();
		QgmProjectionSpecification projSpec = select.getProjectionSpecification(); 
		QgmSortingSpecification sortSpec = select.getSortingSpecification();
		QgmExpression predicate = select.getPredicate();
		// Assert that tuple-variable is used neither by projection, nor sorting, nor correlated operators 
		for (QgmTupleVariable tupleVar : select.getTupleVariables()) {
			// Only 'For'-Variables may be rewritten to INPUT stream application
			if(!tupleVar.isDependent() && tupleVar.isFor()) {
				boolean not_in_use = true;
				// The checks look at every reference in the predicate, not only those of tupleVar.
				for(QgmTupleVariableRef tvRef : predicate.getTupleVariableRefs()) { 
					// projection specification
					if(projSpec.containsTupleVariable(tvRef.getTupleVariable().getId(), tvRef.getProjectionMask())) {
						not_in_use = false;
						break;
					}
					// sorting specification 
					if(sortSpec!=null && sortSpec.containsTupVarRef(tvRef)) {
						not_in_use = false;
						break;
					}
					// correlated operator of tuple variable
					ArrayList<QgmOperator> corrOps = tupleVar.getCorrelatedOperators();
					if(corrOps!=null) { 
						for(QgmOperator corrOp : corrOps) { 
							if(corrOp instanceof QgmTupleVariableRef) { 
								QgmTupleVariableRef corrTvRef = (QgmTupleVariableRef) corrOp;
								// Unlike the two checks above, a correlated match does not stop
								// the loop; the remaining references are still checked.
								if(corrTvRef.equals(tvRef.getTupleVariable().getId(),tvRef.getProjectionMask())) {
									not_in_use = false;
								}
							}
						}
					}
				}
				// check if the tuple variable is referenced several times within the predicate
				int refCount = 0;
				// Identity comparison: only references to this exact tuple variable object are
				// counted.
				for(QgmTupleVariableRef tvRef : predicate.getTupleVariableRefs()) { 
					if(tvRef.getTupleVariable() == tupleVar) refCount++;
				}
				// rewrite only once
				if(not_in_use && (refCount==1)) dependentTuples.add(tupleVar);
			}
		}
		return dependentTuples; 	
	}
	
	/**
	 * This method sets the tuple generator for all tuple access and axis access
	 * operators registered for the plan's qgm-id.
	 * 
	 * @param ctx
	 * @param plan
	 * @param generator
	 */
	public static void hashTupleGenerator(TranslationContext ctx, Plan plan, PalTupleGenerator generator) {
		// Every operator registered for this id gets the same generator; an id with no entries is
		// skipped.
		int qgmID = plan.getQgmID();
		// -- Add tupleGenerator for PalTupleAccessOperators
		if(ctx.containsTupleAccessOperator(qgmID)) {
			ArrayList<PalTupleAccessOperator> tupleAccessOperators = ctx.getTupleAccessOperators(qgmID);
			for(PalTupleAccessOperator tupleAccessOperator : tupleAccessOperators)
				tupleAccessOperator.setTupleGenerator(generator);
		}
		
		// -- Add tupleGenerator for PalAbstractAxisAccessOperators
		if(ctx.containsAxisAccessOperator(qgmID)) {
			ArrayList<PalAbstractAxisAccessOperator> axisAccessOperators = ctx.getAbstractAxisAccessOperators(qgmID);
			for(PalAbstractAxisAccessOperator axisAccessOperator : axisAccessOperators)
				axisAccessOperator.setTupleGenerator(generator);
		}
	}

	/** 
	 * This method returns true if any tuple variable of the specified structural join
	 * has a QgmAccessOp as input whose node test is a wildcard name test.
	 * 
	 * @param plan
	 */
	public static boolean checkForWildcard(StructuralJoin plan) {
		// Returns on the first wildcard found; false if no input is an access op with a wildcard
		// name test.
		for (QgmTupleVariable tupleVar : plan.getTupleVariables()) {
			QgmOperator input = tupleVar.getInput();
			if(input instanceof QgmAccessOp) {
				QgmAccessOp accessOp = (QgmAccessOp) input;
				boolean wildCard = false; 
				NodeTest nodeTest = accessOp.getNodeTest();
				if(nodeTest instanceof XTCxqueryNameTest) {
					XTCxqueryNameTest nameTest = (XTCxqueryNameTest) nodeTest;
					wildCard = nameTest.isWildcardTest();
				}
				if(wildCard) return true;
			}
		}
		return false;
	}

	/**
	 * Utility method for physical operators
	 * 
	 * @param plan
	 * @param expectedIndexScan
	 */
	public static boolean isIndexAccess(Plan plan, PhysicalOperator expectedIndexScan) {
		// Non-access plans always give false, whatever their implementation.
		if(plan instanceof Access) {
			if(plan.getImplementation().getOperatorType() == expectedIndexScan) return true;
		}
		return false;
	}

	
	/**
	 * Only the first two tuple variables are read; fewer than two throws
	 * IndexOutOfBoundsException, which is not caught.
	 */
	public static boolean isValueHashJoin(Select select) { 
		try { 
			ArrayList<QgmTupleVariable> tupVars = select.getTupleVariables();
			QgmTupleVariable leftTupVar = tupVars.get(0);
			QgmTupleVariable rightTupVar = tupVars.get(1);
			
			// The accepted pairs are an independent for with a dependent let, or a dependent let
			// with an independent for.
			if(leftTupVar.isFor()) { 
				if(leftTupVar.isDependent())
					return false;
				if(!(rightTupVar.isLet() && rightTupVar.isDependent()))
					return false;
			} else if(leftTupVar.isLet()) {  
				if(!(rightTupVar.isFor() && !rightTupVar.isDependent()))
					return false;
				if(!leftTupVar.isDependent())
					return false;
			} else return false;

			// Check the predicate expression
			QgmExpression expression = select.getPredicate();
			if(expression == null) return false; 
			if(!(expression.getExpression() instanceof XTCxqueryComparisonExpr)) return false;
			// Only comparison methods 10 and 4 are accepted
			XTCxqueryComparisonExpr cmp = (XTCxqueryComparisonExpr) expression.getExpression();
			// The predicate is cast only after its type has been checked above.
			if((cmp.getComparisonMethod()!=XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON) && (cmp.getComparisonMethod()!=XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON)) {
				return false;
			} 
			// Get the tuple-variable-ids to assert that both relations are taken into consideration
			HashSet<Integer> tvSet = new HashSet<Integer>();
			for(QgmTupleVariableRef tvRef : expression.getTupleVariableRefs()) { 
				tvSet.add(tvRef.getTupleVariable().getId());
			}
			// Exclude joins predicates, which evaluate only one input relation, and then the input relation 
			// onto itself
			if(tvSet.size()<2) return false;

			// Assert that the predicate contains exactly two tuple variable references
			ArrayList<QgmTupleVariableRef> rTvRefs = expression.getTupleVariableRefs(); 
			if(rTvRefs.size()!=2) return false;
			QgmOperator leftChild = null; 
			QgmOperator rightChild = null;
			// find tvRefs in comparison expression
			for(QgmTupleVariableRef tvRef : rTvRefs) { 
				QgmOperator parent = (QgmOperator) tvRef;
				// Climbs from each reference to the direct child of the comparison, giving the
				// operand that contains it.
				while(parent.getParent()!=cmp) {
					parent = (QgmOperator) parent.getParent();
				}
				if(tvRef == rTvRefs.get(0)) {
					// Set leftChild
					leftChild = parent;
				} else {
					rightChild = parent;
				}
			} 
			// Finally assert that each one of both predicate children matches a different expression (one per table)
			if(leftChild == rightChild) return false;
			int count = 0;
			boolean direct_tv_reference = false;
			for(QgmTupleVariableRef ref : rTvRefs) {
				QgmTupleVariable refVar = ref.getTupleVariable();
				if(refVar.isLet()) {
					if(refVar.getInput() instanceof QgmTupleVariableRef) { 
						// Assert that the direct tv-rule holds
						QgmTupleVariableRef letRelYRef = rTvRefs.get(1-count);
						if(letRelYRef.getTupleVariable().isFor()) {
							direct_tv_reference = true;
						}
					}
				}
				count++;
			} 
			// Accepted only when a let reference whose input is a tuple variable reference is
			// paired with a for reference.
			if(direct_tv_reference) return true;
		} catch (XTCexception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	public static boolean isValueMergeJoin(Select select) { 
		try {
			// A select with sorting is never turned into a merge join.
			if(select.getSortingSpecification()!=null) return false; 
			
			ArrayList<QgmTupleVariable> tupVars = select.getTupleVariables();
			// Unlike isValueHashJoin, a count other than two is rejected before indexing.
			if(tupVars.size() != 2) return false; // Binary join has exactly 2 relations
			QgmTupleVariable leftTupVar = tupVars.get(0);
			QgmTupleVariable rightTupVar = tupVars.get(1);
			
			if(leftTupVar.isFor()) { 
				if(leftTupVar.isDependent())
					return false;
				if(!(rightTupVar.isLet() && rightTupVar.isDependent()))
					return false;
			} else if(leftTupVar.isLet()) {  
				if(!(rightTupVar.isFor() && !rightTupVar.isDependent()))
					return false;
				if(!leftTupVar.isDependent())
					return false;
			} else return false;
			// Check the predicate expression
			QgmExpression expression = select.getPredicate();
			if(expression == null) return false; 
			if(!(expression.getExpression() instanceof XTCxqueryComparisonExpr)) return false;
			XTCxqueryComparisonExpr cmp = (XTCxqueryComparisonExpr) expression.getExpression();
			// Node comparisons are excluded; value and general comparisons pass on.
			if(cmp.isNodeComparison()) return false; // explicitly exclude node comparisons
			// Get the tuple-variable-ids to assert that both relations are taken into consideration
			HashSet<Integer> tvSet = new HashSet<Integer>();
			for(QgmTupleVariableRef tvRef : expression.getTupleVariableRefs()) { 
				tvSet.add(tvRef.getTupleVariable().getId());
			}
			// Exclude joins predicates, which evaluate only one input relation, and then the input relation 
			// onto itself
			if(tvSet.size()<2) return false;

			// Assert that the predicate contains exactly two tuple variable references
			ArrayList<QgmTupleVariableRef> rTvRefs = expression.getTupleVariableRefs(); 
			if(rTvRefs.size()!=2) return false;
			QgmOperator leftChild = null; 
			QgmOperator rightChild = null;
			// find tvRefs in comparison expression
			for(QgmTupleVariableRef tvRef : rTvRefs) { 
				QgmOperator parent = (QgmOperator) tvRef;
				while(parent.getParent()!=cmp) {
					parent = (QgmOperator) parent.getParent();
				}
				if(tvRef == rTvRefs.get(0)) {
					// Set leftChild
					leftChild = parent;
				} else {
					rightChild = parent;
				}
			} 
			// Finally assert that each one of both predicate children matches a different expression (one per table)
			if(leftChild == rightChild) return false;
			int count = 0;
			boolean direct_tv_reference = false;
			for(QgmTupleVariableRef ref : rTvRefs) {
				QgmTupleVariable refVar = ref.getTupleVariable();
				if(refVar.isLet()) {
					if(refVar.getInput() instanceof QgmTupleVariableRef) { 
						// Assert that the direct tv-rule holds
						QgmTupleVariableRef letRelYRef = rTvRefs.get(1-count);
						if(letRelYRef.getTupleVariable().isFor()) {
							direct_tv_reference = true;
						}
					}
				}
				count++;
			} 
			// The last check matches isValueHashJoin; only the checks before it differ.
			if(direct_tv_reference) return true;
		} catch (XTCexception e) {
			// Unlike isValueHashJoin, the exception is dropped without printing.
			return false;
		}
		return false;		
	}

}
