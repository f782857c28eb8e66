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
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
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

/**
 * Pattern to generate the right plan for sequence access operators. In this case,
 * access operators that filter their input by some predicate are transformed
 * into a CAS index scan that selects all nodes satisfying a predicate.
 * 
 * In the method matchDynamically, it is checked, if a CAS index usable as
 * content index exists for the access operator.
 */

public class SequenceAccessLeafCasIdxScanTransformation extends
		AbstractPattern implements Pattern {

	private XTCxqueryContext context;

	public SequenceAccessLeafCasIdxScanTransformation(XTCxqueryContext context) {
		this.context = context;
        ProgrammedMatcher matcher = new ProgrammedMatcher() {
			// test, if this is a sequence access operator with a predicate and
			// no sorting specification
			@Override
			public boolean match(PatternNodeHit hit) {
				// Same shape test as the content-index pattern; whether a CAS index fits is
				// decided in matchDynamically.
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
						// A lookup error only logs and yields no match.
						XTCdiagMgr.println("Caught exception during matching: "
								+ e.getMessage());
					}
				}
				return result;
			}
		};
		patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		patternNodes = exposePatternNodes();
	}

	@Override
	public boolean matchDynamically(Match match) throws XTCexception {
		QgmAccessOp op = (QgmAccessOp) match.getMatchNode().getHit()
				.getHitMatchable();
		// Succeeds only when a CAS index can serve as a content index for this operator.
		return (IndexMatchingUtil.checkForCasIdxAsContentIdx(context, op));
	}

	@Override
	public void transform(Match match) throws XTCexception {

		QgmAccessOp op = (QgmAccessOp) match.getMatchNode().getHit()
				.getHitMatchable();
		QgmExpression predicateExpr = op.getPredicate();
		QgmProjectionSpecification projectionSpec = null;

		if (op.hasProjectionSpecification()) {
			projectionSpec = op.createAndGetProjectionSpecification();
		}

		Locator loc = op.getLocator();
		// Return value is discarded; the path below is built from the name test instead.
		op.getNodeTest();

		SingleIdxDefinition scanIdxDef; // generalized index definition suitable
										// for the node-test

		scanIdxDef = IndexMatchingUtil.findCasIdxAsContentIdx(context, op);

		PalAbstractOperator resultOperator = null;
		PalTupleGenerator tupleGen = null;
		QgmOperator predicateOp = predicateExpr.getExpression();

		String name_test = null; // name test of the scanned element or attribute
		String name;
		String path;
		
		// extract name-test from query pattern
		name_test = op.getNameFromNameTest();
		// True for attribute sequences and for axis 1; only that decides between an attribute and
		// an element path.
		boolean attrAxis = (!op.isAttrSequence() && op.getAxis() != XTCxqueryAxisStep.ATTRIBUTE_STEP) ? false : true;
		
		// translate name into a designator used in path synopsis
		name = String.valueOf(loc.getDictionary().getVocabularyID(context.getTransaction(), name_test));
		
		// Descendant path of the ID, for example "//@" plus the ID for attributes and "//" plus
		// the ID otherwise.
		if (attrAxis) path =  "//@" + name; else path = "//" + name;

		// get qualifying PCRs for the path
		Set pcrs = loc.getPathSynopsisMgr().getPCRsForPath(
				context.getTransaction(), loc, path);
		
		if (predicateOp instanceof XTCxqueryBetweenExpr) {
			XTCxqueryBetweenExpr between = (XTCxqueryBetweenExpr) predicateOp;

			// The last argument is true only for SPLID-clustered indexes, which the scan needs to
			// know. A range comes in key order, so it is sorted into document order.
			tupleGen = new PalTupleSortOperator(context, new PalCasIndexScan(context, loc, scanIdxDef.getIDasInt(),
					loc.getID(), path, pcrs, null, IndexMatchingUtil.toKeyType(between.getLowerKey(), scanIdxDef),
					IndexMatchingUtil.toKeyType(between.getUpperKey(), scanIdxDef), between.isMinInclusive(),
					between.isMaxInclusive(),
					(scanIdxDef.getClustering() == IndexBuilder.Clustering.SPLID)), new int[] { 0 });
		} else {

			// comparison expr
			XTCxqueryComparisonExpr cmp = (XTCxqueryComparisonExpr) predicateOp;

			OperatorStatus value = IndexMatchingUtil.checkCmpExpr(cmp);

			Literal constant = value.getLiteral();
			boolean left = value.isLeft();

			PalItem constKey = IndexMatchingUtil.toKeyType(constant.evaluate(context, null), scanIdxDef);

			// comparison methods 10 and 4 are looked up by the constant key itself
			if ((cmp.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON)
					|| (cmp.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON)) {
				// A point lookup passes the constant as the exact key and leaves both bounds null.
				tupleGen = new PalCasIndexScan(context, loc,
						scanIdxDef.getIDasInt(), loc.getID(), path, pcrs,
						constKey, null, null, false, false,
						(scanIdxDef.getClustering() == IndexBuilder.Clustering.SPLID));
			} else {
				// we have a range-predicate
				PalItem lk = null, uk = null; // lower and upper keys
				boolean mini = false, maxi = false;

				// The constant on the left reverses the comparison: const < Var gives an upper
				// bound, const > Var a lower bound.
				if (left) {
					// (const < Var) or (const <= Var)
					if (cmp.isLessCmp()) {
						maxi = cmp.isInclusiveComparison();
						uk = constKey;
					}
					// (const > Var) or (const >= Var)
					else {
						mini = cmp.isInclusiveComparison();
						lk = constKey;
					}
				} else {
					// right side of comparison is constant-expr
					// (Var < const) or (Var <= const)
					if (cmp.isLessCmp()) {
						// With the constant on the right, isLessCmp sets the lower key here, the
						// opposite of the left-hand case.
						mini = cmp.isInclusiveComparison();
						lk = constKey;
					} else {
						// (Var > const) or (Var >= const)
						maxi = cmp.isInclusiveComparison();
						uk = constKey;
					}
				}
				// As in the content-index plan, the range comes in key order and is sorted into
				// document order.
				tupleGen = new PalTupleSortOperator(context, new PalCasIndexScan(context, loc,
						scanIdxDef.getIDasInt(), loc.getID(), path, pcrs,
						null, lk, uk, mini, maxi,
						(scanIdxDef.getClustering() == IndexBuilder.Clustering.SPLID)), new int[] { 0 });
			}
		}

		// generate complete operator structure for PAL

		// 1. CAS index scan
		resultOperator = (PalAbstractOperator) tupleGen;

		// 2. projection - per pattern, projection occurs on top
		if (projectionSpec != null) {
			if (projectionSpec.getOutputExpressions().size() > 0) {
				resultOperator = new PalProjectOperator(context,
						projectionSpec, resultOperator, tupleGen, true);
			}
			boolean contextSize = projectionSpec.getContextSize();
			boolean contextPosition = projectionSpec.getContextPosition();
			boolean ddo = projectionSpec.getDistinctDocOrder();
			// Applied last so document order and context values describe the projected output.
			if (contextSize || contextPosition || ddo) {
				resultOperator = new PalDdoCpCsOperator(context, projectionSpec,
						resultOperator, op.isReverseAxis());
			}
		}

		if (resultOperator != null) {
			op.addPlan(resultOperator, getClass().getSimpleName());
		} else {
			throw new XTCexception("could not transform access operator");
		}

	}
}
