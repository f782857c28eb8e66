package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalPathIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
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

/**
 * This transformation pattern determines if an access operator can be
 * rewritten into a path index scan. The focus lies on sequence access,
 * i.e., /descendant::article.
 */
public class SequenceAccessPathIdxScanTransformation extends
		AbstractPattern implements Pattern {

	// provide the context for transforming the matches
	private XTCxqueryContext context;

	/**
	 * Uses the same match rules as the path-in-element-index variant: a sequence access housed by
	 * an htj operator, with no sorting and with either no predicate or a point or range predicate.
	 */
	public SequenceAccessPathIdxScanTransformation(XTCxqueryContext context) {

		this.context = context;
		ProgrammedMatcher programmedMatcher = new ProgrammedMatcher() {

			public boolean match(PatternNodeHit hit) {

				QgmAccessOp op = (QgmAccessOp) hit.getHitMatchable();

				// op must be a sequence access
				if (!op.isSequenceAccess())
					return false;

				// An exception while resolving the housing operator is treated as no match, so
				// rule matching can continue with other patterns.
				try {
					// The containing tuple variable must be bound by an htj operator
					QgmOperator host = op.getContainingTupleVariable().getHousingOperator();

					if (host == null)
						return false;
					if (!(host instanceof QgmHtjOp))
						return false;

					// op must not have sort specification
					if (op.hasSortingSpecification())
						return false;

					QgmExpression predicate = op.getPredicate();
					// A predicate is acceptable only if the index can evaluate it as a point or
					// range condition; any other predicate rejects the pattern.
					if (predicate != null) {
						// access op has a predicate, check if predicate is
						// point or range predicate
						if (IndexMatchingUtil.checkPointOrRangePredicate(predicate.getExpression()))
							return true;
						return false;
					}
					return true;
				} catch (XTCexception e) {
					XTCdiagMgr.println("Caught exception during matching: " + e.getMessage());
					return false;
				}
			}
		};
		this.patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				programmedMatcher);

		this.patternNodes = exposePatternNodes();
	}

	/**
	 * Match if a secondary path index supports the access operator.
	 */
	public boolean matchDynamically(Match match) throws XTCexception {
		// get operator from match root node
		QgmAccessOp ao = (QgmAccessOp) match.getMatchNode().getHit()
				.getHitMatchable();

		/*
		 * check if there are constraints (predicates and returning path) that
		 * match are covered by a path index
		 */
		return IndexMatchingUtil.checkForPathIndex(context, ao);

	}

	/**
	 * Transform an access operator into a path index scan plan.
	 */
	public void transform(Match match) throws XTCexception {

		// get the operator from the match
		QgmAccessOp ao = (QgmAccessOp) match.getMatchNode().getHit()
				.getHitMatchable();

		// get the predicate from the access operator
		QgmExpression qgmPredicate = ao.getPredicate();

		// get the projection specification from the access operator
		QgmProjectionSpecification qgmPSpec = ao.getProjectionSpecification();

		PalExpression palPredicate = null;

		// findPathIndex is expected to return the index that checkForPathIndex approved; a null
		// here would fail in translateToPathIdxScan when the index ID is read.
		SingleIdxDefinition pathIdxDef = IndexMatchingUtil
				.findPathIndex(context, ao, false);
		if (pathIdxDef != null ) {
			if (pathIdxDef.isAutoGen())
				pathIdxDef.getAutoStat().incrementPalUsage();
		}
		// transform the access op's predicate
		if (qgmPredicate != null) {
			// A null tuple generator makes the predicate part of the index scan itself.
			palPredicate = qgmPredicate.transform(context, (PalTupleGenerator) null);
		}

		// rewrite to path scan with predicate
		PalPathIndexScan scanOp = translateToPathIdxScan(context, ao, pathIdxDef, palPredicate);

		// The result starts as the bare scan and is wrapped step by step by the projection and
		// ordering operators.
		PalAbstractOperator resultOp = scanOp;

		// handle projection specification
		if (qgmPSpec != null) {
			// build outer operator
			if (qgmPSpec.getOutputExpressions().size() > 0) {
				// The scan is passed both as input and as the underlying tuple source of the
				// projection.
				resultOp = new PalProjectOperator(context, qgmPSpec, resultOp,
						scanOp, true);
			}
			if (qgmPSpec.getContextSize() || qgmPSpec.getContextPosition()
					|| qgmPSpec.getDistinctDocOrder()) {
				// Ordering and context operators are applied last so that they see the projected
				// output.
				resultOp = new PalDdoCpCsOperator(context, qgmPSpec, resultOp,
						ao.isReverseAxis());
			}
		}

		if (resultOp != null) {
			ao.addPlan(resultOp, this.getClass().getSimpleName());
		} else
			throw new XTCexception("could not transform access operator");
	}

	/**
	 * Unlike the element variant, the clustering is always taken from the whole index, with no
	 * per-element override.
	 */
	public static PalPathIndexScan translateToPathIdxScan(
			XTCxqueryContext context, QgmAccessOp op,
			SingleIdxDefinition pathIdxDef, PalExpression palPredicate) throws XTCexception {
		
		Locator loc = op.getLocator();

		/* get path string from access operator */
		String pathStr = IndexMatchingUtil.getHtjPathFor(context, op, false);
		
		/*
		 * get path codes set from pathStr
		 */
		Set pcrs = loc.getPathSynopsisMgr().getPCRsForPath(context.getTransaction(),
				loc, pathStr);
		
		// generate PAL path index scan operator
		PalPathIndexScan pathIndexScanOp = new PalPathIndexScan(
				context, loc, pathIdxDef.getIDasInt(), pathStr, pcrs, 
				palPredicate,
				(pathIdxDef.getClustering() == IndexBuilder.Clustering.SPLID));
		return pathIndexScanOp;
	}
}
