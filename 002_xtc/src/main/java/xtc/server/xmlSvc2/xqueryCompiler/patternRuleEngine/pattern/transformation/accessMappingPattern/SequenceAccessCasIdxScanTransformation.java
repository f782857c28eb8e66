package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalCasIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;

/***
* Transform the QgmAccessOperator into an plan using the
* CAS index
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
*	<ul>
*	<li>var</li>
*	<li>children/descentants/...</li>
*	</ul>
* <b>TODO MATCHING</b>
* select using cas idx with following steps 
* 		$x/a -> $x/child:b == select($x/child:b) 
* this has to be transformed before to
* 		$x/child::b coolect 
* 			$element/@/@attrName = val
* 			$element/@/@attrName > val
* 			$element/@/@attrName < val
* </p>
* 
*/
public class SequenceAccessCasIdxScanTransformation extends AbstractPattern implements Pattern {

	// XQuery Context Manager
	private XTCxqueryContext context = null;
	
	/**
	 * 
	 * @param cntx
	 */
	public SequenceAccessCasIdxScanTransformation(XTCxqueryContext cntx) {
		// The context is reused for index lookup, path class retrieval and every scan operator
		// built later.
		context = cntx;
		
		// define the matcher
		ProgrammedMatcher pm = new ProgrammedMatcher () {
			public boolean match(PatternNodeHit hit)
			{
				// check for: QgmAccessOp
				QgmAccessOp op = (QgmAccessOp) hit.getHitMatchable();
				
				// is a access?
				if(!op.isSequenceAccess())
					return false;
				
				// Structure Type -> Asking the containing Operator for the strcuture type
				try {
					// anc. updated bottom up. therefore the containing htj has
					// information on the subtrees set
					QgmOperator containingOp = op.getContainingTupleVariable().getHousingOperator();
					
					// Only accesses housed in an operator can use the CAS index; a free-standing
					// access is not matched.
					if(containingOp == null) {
						return false;
					}
					
					// Is a htj operator?
					if(!(containingOp instanceof QgmHtjOp)) {
						// The label path for the index is derived from the containing HTJ
						// operator, so any other housing operator is excluded.
						return false;
					}				
	
					// A sorting specification would be lost by the index scan plan, so such
					// accesses are left to other patterns.
					if(op.hasSortingSpecification()) {
						return false;
					}
	
					// Without a predicate there is no key or range for the index scan.
					if(op.getPredicate() == null) {
						return false;
					}
					
					// The Op has a predicate
				} catch (XTCexception e) {
					// print error_obj 
					XTCdiagMgr
							.println("Caught exception during matching: "+ e.getMessage());
					// A failure while inspecting the operator counts as no match and is only
					// logged, so matching continues with other patterns.
					return false;
				}
				
				
			    // Index availability is checked separately in matchDynamically.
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

		// _( CAS Index available ) -----------------------------------------
		return (IndexMatchingUtil.checkForCasIndex(context, root));
	}

	/**
	 * do the transformation
	 * @param m
	 * @throws XTCexception
	 */
	public void transform(Match m) throws XTCexception {
		
		//-- get Pattern root
		QgmAccessOp root = (QgmAccessOp) m.getMatchNode().getHit().getHitMatchable();
		
		//-- determine QgmProjectionSpecification
		QgmProjectionSpecification projectionSpecification = 
			root.getProjectionSpecification();
		
		/* 
		 * get a matching cas index or the default without warning
		 * all checks have been done in the matchDynamically
		 */
		SingleIdxDefinition idxDef = IndexMatchingUtil.findCasIndex(context, root, false);
		
		// Start as increment statistics
		
		if(idxDef != null) {
			// check the index is there
			if(idxDef.isAutoGen()) {
				// increment the usage
				idxDef.getAutoStat().incrementPalUsage();
			}
		}

		// Stop to increment statistics
		
		
		// transform the predicate into an access expression
		PalTupleGenerator scanPlan = null;
		// This assumes matchDynamically passed; idxDef is null-checked for statistics above but
		// dereferenced unconditionally inside this call.
		scanPlan = translateToCasIdxScan(context, root, idxDef);

		// create result
		
		PalOperator resultPlan = null;
		// Without projection or ordering needs, the scan plan itself becomes the result.
		resultPlan = scanPlan;
		
		// check projection specification
		if(projectionSpecification != null) {
			// An empty output expression list skips the projection but still allows the ordering
			// wrap below.
			if(projectionSpecification.getOutputExpressions().size() >0){
				// wrap into a projection
				resultPlan = 
					new PalProjectOperator(this.context, 
							projectionSpecification, 
							resultPlan, 
							scanPlan, 
							true);
			}
		
			// check for node semantics orderings
			if(projectionSpecification.getContextSize() ||
				projectionSpecification.getContextPosition() ||
				projectionSpecification.getDistinctDocOrder()) {
				
				// The DDO/CP/CS operator wraps last so it orders whatever the projection produced.
				resultPlan = new PalDdoCpCsOperator(context, 
						projectionSpecification, 
						resultPlan, 
						root.isReverseAxis());
			}
		}

		// The result is always non-null here because it starts as the scan plan, which is never
		// null; the exception is a guard only.
		if(resultPlan!=null){
			// store resulting access Op
			root.addPlan(resultPlan, this.getClass().getSimpleName());
	
		} else {
			throw new XTCexception("could not transform access operator");
		}
		
	}
	
	
	
	
	
	/**
	 * Transform right operand to a access expression
	 * @param cntx 
	 * @param idxDef the index to be used
	 * @throws XTCexception
	 */
	static public PalTupleGenerator translateToCasIdxScan(XTCxqueryContext cntx, QgmAccessOp root, SingleIdxDefinition idxDef) throws XTCexception{
		
		//-- get prediate from access operator
		QgmExpression qgmPredicate = root.getPredicate();

		// The locator supplies both the path synopsis and the document ID for the scan.
		Locator locator = root.getLocator();
		
		// The predicate must contain either a between expression or a comparison expression;
		// anything else fails at the cast below.
		QgmOperator expr = qgmPredicate.getExpression();
		
		// This is the label path of the containing HTJ, which is why the matcher requires an HTJ
		// housing operator.
		String labelPath = IndexMatchingUtil.getHtjPathFor(cntx, root, false);
		
		// retrieve the path classes for the label path
		Set pcResources = null;
		// The path classes restrict the scan to nodes on this label path.
		pcResources = locator.getPathSynopsisMgr().getPCRsForPath(cntx.getTransaction(), locator, labelPath);
		
		PalCasIndexScan casPlan = null;
		
		if(expr instanceof XTCxqueryBetweenExpr) {
			// we have a between expression. hold first and last key explicitatelly
			
			XTCxqueryBetweenExpr s = (XTCxqueryBetweenExpr)expr;
			
			// The between bounds and inclusiveness pass straight through, with no prefix value;
			// the last flag is true only for SPLID-clustered indexes.
			casPlan = new PalCasIndexScan(cntx, locator, idxDef.getIDasInt(), locator.getID(), labelPath, pcResources, 
					null, 
					IndexMatchingUtil.toKeyType(s.getLowerKey(), idxDef), 
					IndexMatchingUtil.toKeyType(s.getUpperKey(), idxDef), 
					s.isMinInclusive(), 
					s.isMaxInclusive(), 
					(idxDef.getClustering() == IndexBuilder.Clustering.SPLID));
			
			// check for resulting sequences higher values are not sorted correctly
			// eliminating those cases leads to faster sorting later on
			PalTupleSortOperator sort = new PalTupleSortOperator(cntx, casPlan, new int[]{0});	
	
			// The scan output is sorted on column 0 before being returned, so callers get the sort
			// operator rather than the raw scan.
			return sort;
			
		} 
		
		// TODO : Check if an index partition scan is resp. useful!
		
		// Only % and ? pattern can be transformed as prefix. thus all other patterns have to be put as (min, max)
		
		// we have another expression(!? later on this a combined expression)
		// first get the operator status
		
		XTCxqueryComparisonExpr s = (XTCxqueryComparisonExpr) expr;
		
		// The status tells which side the literal stands on, which decides whether bounds are
		// mirrored below.
		OperatorStatus status = IndexMatchingUtil.checkCmpExpr(s);
		// The literal is evaluated without a context item, so it must not depend on the current
		// node.
		Literal literal = status.getLiteral();
		boolean isLeft = status.isLeft();
		
		// the value of the operator resp. a prefix of this is used to search the index
		
		PalItem rightValue = IndexMatchingUtil.toKeyType(literal.evaluate(cntx, null), idxDef);
		
		// is an = expr (comparison methods 10 and 4)
		if(s.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON || 
				s.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON ) {
			
			// use a prefix search with value expression
			
			casPlan = new PalCasIndexScan(cntx, locator, idxDef.getIDasInt(), locator.getID(), labelPath, pcResources, 
					rightValue, 
					null, 
					null, 
					false, 
					false, 
					(idxDef.getClustering() == IndexBuilder.Clustering.SPLID));
			
		} else {
			// set the limits from scan
			PalItem lowerTupleLimit = null;
			// Any bound left null is open; for example, x < 5 yields only an upper limit of 5,
			// leaving the lower limit unbounded.
			PalItem upperTupleLimit = null;
			// Inclusiveness follows the comparison, so <= gives an inclusive bound and < gives an
			// exclusive one.
			boolean inclusiveMax = false;
			// A false value is harmless for an open bound, since no key exists for it.
			boolean inclusiveMin = false;
			
			// When the literal is on the left, 5 < x means x > 5, so a less-than comparison gives
			// a lower bound instead of an upper bound.
			if(isLeft) {
				/* self is the left operand
				 * everthing we generate we have to invert the comparison!!!
				 */
					
				if(s.isLessCmp()) {
					// operand is '<'
					// -> if(x<rightValue) => [-INF ;rightValue]				
					
					inclusiveMax = s.isInclusiveComparison();
					// In this branch the literal becomes the upper limit.
					upperTupleLimit = rightValue;
					
				} else {
					// operand is '>'
					// -> rightValue > s.getCompareValue() => [rightValue ;INF]
					
					inclusiveMin = s.isInclusiveComparison();
					// In this branch the literal becomes the lower limit.
					lowerTupleLimit = rightValue;
					
				}
			} else {
				/* right is the left operand
				 */
				
				if(s.isLessCmp()) {
					// operand is '<'
					// -> if(rightValue < c) => [rightValue; INF]				
					
					inclusiveMin =          s.isInclusiveComparison();
					// With the literal on the right, x < 5 would give an upper bound, yet this
					// branch sets a lower one; keep this mapping in sync with the content index
					// variant.
					lowerTupleLimit = rightValue;
					
				} else {
					// operand is '>'
					// -> rightValue > c => [-INF ;rightValue]
					
					inclusiveMax = s.isInclusiveComparison();
					// In this branch the literal becomes the upper limit.
					upperTupleLimit = rightValue;
					
				}
			}
			
			// The range scan passes no prefix value; only the two limits and their flags are set.
			casPlan = new PalCasIndexScan(cntx, locator, idxDef.getIDasInt(), locator.getID(), labelPath, pcResources, 
					null, 
					lowerTupleLimit, 
					upperTupleLimit, 
					inclusiveMin, 
					inclusiveMax, 
					(idxDef.getClustering() == IndexBuilder.Clustering.SPLID));
			
			// check for resulting sequences higher values are not sorted correctly
			// eliminating those cases leads to faster sorting later on
			PalTupleSortOperator sort = new PalTupleSortOperator(cntx, casPlan, new int[]{0});	
	
			// Range results are sorted on column 0, the same as between scans; equality scans are
			// not sorted.
			return sort;
		}

		// Reached only by the equality branch, which returns the unsorted prefix scan.
		return casPlan;
	}
	
	
}
