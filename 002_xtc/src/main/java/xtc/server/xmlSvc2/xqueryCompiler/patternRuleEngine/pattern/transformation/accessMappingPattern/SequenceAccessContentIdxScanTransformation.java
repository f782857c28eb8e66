/*
 * Turns a sequence access operator whose predicate is a between or comparison expression into a
 * plan that reads a content index instead of the documents. The constructor sets up a one-node
 * pattern whose matcher accepts sequence access operators that have a predicate and no sorting
 * specification. matchDynamically then asks IndexMatchingUtil whether a content index fits the
 * operator. transform finds that index again and builds the scan, wrapping range scans in a sort
 * on column 0. It then stacks projection and distinct-doc-order/context operators on top and
 * registers the finished plan on the access operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalContentIndexScan;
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

/**
 * Pattern to generate the right plan for sequence access operators. In this case,
 * access operators that filter their input by some predicate are transformed
 * into a content-index scan (and possibly projection) that evaluates the predicate.
 * In the method matchDynamically, it is checked, if a content-index exists
 * which matches the access operator.
 */

public class SequenceAccessContentIdxScanTransformation extends
		AbstractPattern implements Pattern {

	/**
	 * Shared by the index checks in matchDynamically and transform, and handed to every PAL
	 * operator built here.
	 */
	private XTCxqueryContext context;

	public SequenceAccessContentIdxScanTransformation(XTCxqueryContext context) {
		this.context = context;
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			// test, if this is a sequence access operator with a predicate and no
			// sorting specification
			@Override
			public boolean match(PatternNodeHit hit) {
				// The pattern node is typed "QgmAccessOp", so every hit reaching this matcher can
				// be cast to that type.
				QgmAccessOp op = (QgmAccessOp) hit.getHitMatchable();
				boolean result = false;
				if (op.isSequenceAccess()) {
					try {
						if (op.getPredicate() != null) {
							if (!op.hasSortingSpecification()) {
								result = true;
							}
						}
					} catch (XTCexception e) {
						// An exception while reading the predicate or sorting specification is
						// only logged, so result stays false and the operator is treated as not
						// matching.
						XTCdiagMgr.println("Caught exception during matching: "
								+ e.getMessage());
					}
				}
				return result;
			}
		};
		// A single root node on the descendant axis with once occurrence, so each access operator
		// below the match point is offered to the matcher; exposePatternNodes is called after
		// patternRoot is assigned.
		patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		patternNodes = exposePatternNodes();
	}

	@Override
    public boolean matchDynamically(Match match) throws XTCexception {
        // Only tests that a content index exists; transform looks the index up again with
        // findContentIndex rather than reusing a result from here.
        QgmAccessOp op = (QgmAccessOp) match.getMatchNode().getHit().getHitMatchable();
        return (IndexMatchingUtil.checkForContentIndex(context, op));
	}
    
	@Override
	public void transform(Match match) throws XTCexception {
		
		QgmAccessOp op = (QgmAccessOp) match.getMatchNode().getHit()
				.getHitMatchable();
		QgmExpression predicateExpr = op.getPredicate();
		QgmProjectionSpecification projectionSpec = null;
		
		if (op.hasProjectionSpecification()) {
			// Left null when the operator has no projection specification, which skips both the
			// projection and the distinct-doc-order/context layers below.
			projectionSpec = op.createAndGetProjectionSpecification();
		}
		// Passed as the last argument of every content-index scan built below.
		boolean needAttributes = op.isAttrSequence();
		
		Locator loc = op.getLocator();
		NodeTest test = op.getNodeTest();
        
        SingleIdxDefinition scanIdxDef;
        
        scanIdxDef = IndexMatchingUtil.findContentIndex(context, op);
        
        if (scanIdxDef != null ){
            // Each plan built on an automatically generated index increments its PAL usage
            // statistic.
            if (scanIdxDef.isAutoGen())
                scanIdxDef.getAutoStat().incrementPalUsage();
        }
		
		PalAbstractOperator resultOperator = null;
        PalTupleGenerator tupleGen = null;
        // The predicate's own expression picks the plan shape: a between expression gives a
        // two-sided range, and anything else is handled as a comparison expression.
        QgmOperator predicateOp = predicateExpr.getExpression();
        
        if (predicateOp instanceof XTCxqueryBetweenExpr) {
            XTCxqueryBetweenExpr between = (XTCxqueryBetweenExpr) predicateOp;
            // Both between bounds are converted to the index key type and the inclusivity flags
            // are copied from the expression; no exact-match key is given.
            PalContentIndexScan scan = new PalContentIndexScan(
                                               context, loc,
                                               scanIdxDef.getIDasInt(), test, null, // qname
                                               IndexMatchingUtil.toKeyType(between.getLowerKey(), scanIdxDef), IndexMatchingUtil.toKeyType(between.getUpperKey(), scanIdxDef),
                                               between.isMinInclusive(), between.isMaxInclusive(),
                                               needAttributes);
            
            // sort the scanned tuples by their first column
            tupleGen = new PalTupleSortOperator(context, scan, new int[] { 0 });
            
		} else {
            
            // comparison expr
			XTCxqueryComparisonExpr cmp = (XTCxqueryComparisonExpr) predicateOp;
			
			// Supplies the literal side of the comparison and whether that literal stands on the
			// left.
			OperatorStatus value = IndexMatchingUtil.checkCmpExpr(cmp);
            
            Literal constant = value.getLiteral();
            boolean left = value.isLeft();

            // The literal is evaluated with a null second argument and converted to the index's
            // key type before use as a key.
            PalItem constKey = IndexMatchingUtil.toKeyType(constant.evaluate(context, null), scanIdxDef);

            // comparison methods 10 and 4 are looked up by the constant key itself
            if ((cmp.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON) || (cmp.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON)) {
                // Equality becomes a point lookup on constKey with no bounds and no sort wrapper,
                // unlike the range cases.
                tupleGen = new PalContentIndexScan(context, loc,
                                                   scanIdxDef.getIDasInt(), test, constKey, null, null, false,
                                                   false, needAttributes);
            } else {
                // we have a range-predicate
                PalItem lk = null, uk = null;            // lower and upper keys
                // Exactly one of lk or uk is set below; the other stays null with its flag false,
                // leaving that side of the range open.
                boolean mini = false, maxi = false;

                if (left) {
                    // (const < Var) or (const <= Var)
                    if (cmp.isLessCmp()) {
                        maxi = cmp.isInclusiveComparison();
                        uk = constKey;
                    } else {
                        // (const > Var) or (const >= Var)
                        mini = cmp.isInclusiveComparison();
                        lk = constKey;
                    }
                } else {
                    // right side of comparison is constant
                    // (Var < const) or (Var <= const)
                    if (cmp.isLessCmp()) {
                        mini = cmp.isInclusiveComparison();
                        lk = constKey;
                    } else {
                        // (Var > const) or (Var >= const)
                        maxi = cmp.isInclusiveComparison();
                        uk = constKey;
                    }
                }
                // A one-sided range scan without an exact key; as with between, its output is
                // sorted by column 0.
                PalContentIndexScan scan = new PalContentIndexScan(
                                                   context, loc,
                                                   scanIdxDef.getIDasInt(), test, null, lk, uk, mini, maxi,
                                                   needAttributes);
                
                // sort the scanned tuples by their first column
                tupleGen = new PalTupleSortOperator(context, scan, new int[] { 0 });
            }
		}

		// generate complete operator structure for PAL

		// 1. content-index scan
		resultOperator = (PalAbstractOperator) tupleGen;

		// 2. projection - per pattern, projection occurs on top
		if (projectionSpec != null) {
            // The projection operator is added only when there are output expressions; it receives
            // both the current top operator and the tuple generator.
            if (projectionSpec.getOutputExpressions().size() > 0) {
                resultOperator = new PalProjectOperator(context, projectionSpec,
                                                        resultOperator, tupleGen, true);
            }
			boolean contextSize = projectionSpec.getContextSize();
			boolean contextPosition = projectionSpec.getContextPosition();
			boolean ddo = projectionSpec.getDistinctDocOrder();
			// Any one of context size, context position or distinct doc order adds this operator
			// above the projection, or directly above the scan when no projection was added.
			if (contextSize || contextPosition || ddo) {
				resultOperator = new PalDdoCpCsOperator(context, projectionSpec,
						resultOperator, op.isReverseAxis());
			}
		}

		if (resultOperator != null) {
			// The plan is registered on the access operator under this class's simple name.
			op.addPlan(resultOperator, getClass().getSimpleName());
		} else {
			throw new XTCexception("could not transform access operator");
		}
	}
}
