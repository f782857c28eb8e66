package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalElIdxPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalPlainContentIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/***
* Transform the QgmAccessOperator into an plan using the
* content index and an element indode. the content index
* return a resulting relation and the elemet index would 
* gets filtered and an structural join is performed.
* 
* <h1>Details</h1>
* 
* <p>
* Pattern :<br>
* <code>
*	ROOT : QgmAccessOp
* 		-> SequenceAccess : true
* 		-> HasPredicate : true
* </code>
* </p><b>Matching</b></p>
* 
* <p>
* Matches all expressions
* </p>
* 
*/
public class SequenceAccessContentIdxScanJoinTransformation extends AbstractPattern implements Pattern {

	// XQuery Context Manager
	private XTCxqueryContext context = null;
	
	/**
	 * 
	 * @param cntx
	 */
	public SequenceAccessContentIdxScanJoinTransformation(XTCxqueryContext cntx) {
		// The context is kept for building the content index scan, the element index scan and the
		// join.
		context = cntx;
		
		// define the matcher
		ProgrammedMatcher pm = new ProgrammedMatcher () {
			public boolean match(PatternNodeHit hit)
			{
				// check for: QgmAccessOp
				QgmAccessOp root = (QgmAccessOp) hit.getHitMatchable();
				
				// is a access?
				if(!root.isSequenceAccess())
					return false;
				
				// Structure Type
				try {
					
					// is a abstract value type predicate
					if(root.getPredicate() == null) {
						// A predicate is required because it supplies the content index key or
						// range.
						return false;
					}
			
					// has a sorting specification
					if(root.hasSortingSpecification()) {
						// Sorted accesses are left to other patterns since this plan does not
						// produce a sort order.
						return false;
					}
					
				} catch (XTCexception e) {
					// print error_obj 
					XTCdiagMgr
							.println("Caught exception during matching: "+ e.getMessage());
					// A failure while inspecting the operator counts as no match and is only
					// logged.
					return false;
				}
				
				
			    // Unlike the CAS pattern, no HTJ housing operator is required here.
			    return true;
			}
			 
		};
		
		// init the pattern itself               
		patternRoot = new PatternNode ("QgmAccessOp",null, 1, 1,pm); 
		
		// expose the list of all pattern nodes given a root node
		patternNodes = exposePatternNodes ();
	
	}
	
	
	/**
	 * use intern matching rules depending on the database state
	 * @param m
	 * @return
	 * @throws XTCexception
	 */
	public boolean matchDynamically(Match m) throws XTCexception{
		// QgmAccessOp root
		QgmAccessOp root = (QgmAccessOp) m.getMatchNode().getHit().getHitMatchable();
		
		// _( content and element index available ) -------------------------
		return (IndexMatchingUtil.checkForContentIndex(context, root)&&
				IndexMatchingUtil.checkForElementIndex(context,root));
		
	}

	
	
	/**
	 * do the transformation
	 * @param m
	 * @throws XTCexception
	 */
	public void transform(Match m) throws XTCexception {
		// QgmAccessOp node
		QgmAccessOp root = (QgmAccessOp) m.getMatchNode().getHit().getHitMatchable();
		
		
		//-- get QgmPredicate from operator
		QgmExpression qgmPredicate = root.getPredicate();
		
		//-- determine QgmProjectionSpecification
		QgmProjectionSpecification projectionSpecification = null;
		
		// The projection is created only when one is present; otherwise no wrapping happens below.
		if(root.hasProjectionSpecification()) {
			//-- create a ProjectionSpecification
			projectionSpecification = root.createAndGetProjectionSpecification();
		}
		
		// The locator is reused for the content scan; the element scan fetches it again from root.
		Locator locator = root.getLocator();
		
		/* 
		 * get a matching content index or the default without warning
		 * all checks have been done in the matchDynamically
		 */
		SingleIdxDefinition idxDef = IndexMatchingUtil.findContentIndex(context, root);
		
		// Start as increment statistics
		
		if(idxDef != null) {
			// check the index is there
			if(idxDef.isAutoGen()) {
				// increment the usage
				idxDef.getAutoStat().incrementPalUsage();
			}
		}

		// This stays null on the equality path, where the scan goes directly into indexPlan.
		PalPlainContentIndexScan scanPlan = null;
		
		// the index access plan that feeds the stack join
		PalAbstractOperator indexPlan = null;
		
		// Stop to increment statistics
		
		PalItem rightValue;
		
		// Start building content index access plan
		
		QgmOperator expr = qgmPredicate.getExpression();
		
		/*
		 * Retrieving a between predicate.
		 * In the relation all values are between two value.
		 */
		
		if(expr instanceof XTCxqueryBetweenExpr) {
			// For between, the bounds and inclusiveness pass through as given, with no prefix
			// value.
			scanPlan= new PalPlainContentIndexScan(context, locator, idxDef.getIDasInt(), null, 
					((XTCxqueryBetweenExpr) expr).getLowerKey(), ((XTCxqueryBetweenExpr) expr).getUpperKey(), 
					((XTCxqueryBetweenExpr) expr).isMinInclusive(), ((XTCxqueryBetweenExpr) expr).isMaxInclusive());

			// check for resulting sequences higher values are not sorted correctly
			// eliminating those cases leads to faster sorting later on
			indexPlan = new PalTupleSortOperator(context, scanPlan, new int[]{0});	
			
		} else {
			// check expression and answer for other cases than between
			XTCxqueryComparisonExpr s = (XTCxqueryComparisonExpr) expr;
			
			// The status decides whether the bounds are mirrored, as in the CAS variant.
			OperatorStatus status = IndexMatchingUtil.checkCmpExpr(s);
			Literal literal = status.getLiteral();
			boolean isLeft = status.isLeft();
			
			// The literal is evaluated without a context item.
			rightValue = literal.evaluate(context, null);
			// the value of the operator resp. a prefix of this is used to search the index
			
			
			// is an = variant (comparison methods 10 and 4)
			if(s.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON || 
					s.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON ) {
				
				// use a prefix search with value expression
				
				indexPlan = new PalPlainContentIndexScan(context, locator, idxDef.getIDasInt(), rightValue, 
						null, null, false, false);
				
			} else {
				// set the limits from scan
				
				PalItem minKey = null;
				// Null keys mean an open range end.
				PalItem maxKey = null;
				
				// Inclusiveness is copied from the comparison only for the bound that is set.
				boolean minInc = false;
				boolean maxInc = false;
				
				// The literal on the left mirrors the comparison, so 5 < x yields a lower bound of
				// 5.
				if(isLeft) {
					/* self is the left operand
					 * everthing we generate we have to invert the comparison!!!
					 */
						
					if(s.isLessCmp()) {
						// operand is '<'
						// -> if(x<rightValue) => [-INF ;rightValue]				
						
						maxInc = s.isInclusiveComparison();
						// In this branch the literal becomes the maximum key.
						maxKey = rightValue;
						
					} else {
						// operand is '>'
						// -> rightValue > s.getCompareValue() => [rightValue ;INF]
						
						minInc = s.isInclusiveComparison();
						// In this branch the literal becomes the minimum key.
						minKey = rightValue;
						
					}
				} else {
					/* right is the left operand
					 */
					
					if(s.isLessCmp()) {
						// operand is '<'
						// -> if(rightValue < c) => [rightValue; INF]				
						
						minInc =          s.isInclusiveComparison();
						// With the literal on the right, a less-than comparison still sets the
						// minimum key here, matching the CAS variant.
						minKey = rightValue;
						
					} else {
						// operand is '>'
						// -> rightValue > c => [-INF ;rightValue]
						
						maxInc = s.isInclusiveComparison();
						// In this branch the literal becomes the maximum key.
						maxKey = rightValue;
						
					}
				}
								
				// The range scan output is sorted on column 0 before it feeds the join; the
				// equality scan is not.
				scanPlan = new PalPlainContentIndexScan(context, locator, idxDef.getIDasInt(), null, 
						minKey, maxKey, minInc, maxInc);
				
				// check for resulting sequences higher values are not sorted correctly
				// eliminating those cases leads to faster sorting later on
				indexPlan = new PalTupleSortOperator(context, scanPlan, new int[]{0});	
		
			}
		}
		
		// Stop with index building
		// Next building stack join
		
		//  Creating appropriate tag scan for stack join
		String qName=IndexMatchingUtil.getQnameFromNodeTest(root.getNodeTest(), true);
		// The element index scan supplies the candidate elements named by the access's node test.
		PalElIdxPartitionScan ss = new PalElIdxPartitionScan(context, root.getLocator(), qName, null);
		
		// The element scan is the first input and the content index plan the second; swapping them
		// changes which side the stack join treats as which.
		PalStackTreeOperator joinPlan = new PalStackTreeOperator(context, null, 0, false, false, true, 
									 false, 0, 0, 1, 1, true, ss, indexPlan);        
		
		// Projection and ordering wrap the join result, not the index scans.
		PalAbstractOperator resultPlan = joinPlan;
		
		// check projection specification
		if(projectionSpecification != null) {
			// An empty output list skips the projection but still allows the ordering wrap below.
			if(projectionSpecification.getOutputExpressions().size() >0){
				// wrap into a projection
				resultPlan = 
					new PalProjectOperator(this.context, 
							projectionSpecification, 
							resultPlan, 
							joinPlan, 
							true);
			}
		
			// check for node semantics orderings
			if(projectionSpecification.getContextSize() ||
				projectionSpecification.getContextPosition() ||
				projectionSpecification.getDistinctDocOrder()) {
				
				// The ordering wrap is applied last and gets the reverse-axis flag.
				resultPlan = new PalDdoCpCsOperator(context, 
						projectionSpecification, 
						resultPlan, 
						root.isReverseAxis());
			}
		}

		// The result starts as the non-null join plan, so this branch always stores a plan.
		if(resultPlan!=null){
			// store resulting access Op
			root.addPlan(resultPlan, this.getClass().getSimpleName());
	
		} else {
			// This exception is a guard only.
			throw new XTCexception("could not transform access operator");
		}
		
	}

}
