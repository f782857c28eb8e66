package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import java.util.HashMap;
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
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalPathIndexInElementIndexScan;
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
 * This transformation pattern determines a containment mapping between
 * two indexes: an element index on a secondary index on a path. 
 */
public class SequenceAccessPathIdxInElementIdxScanTransformation extends
		AbstractPattern implements Pattern {

	// provide the context for transforming the matches
	private XTCxqueryContext context;

	/**
	 * Builds a single-node pattern that matches one QgmAccessOp and accepts it only when it is a
	 * sequence access under an htj operator with no sorting and at most a point or range
	 * predicate.
	 */
	public SequenceAccessPathIdxInElementIdxScanTransformation(
			XTCxqueryContext context) {

		this.context = context;
		ProgrammedMatcher programmedMatcher = new ProgrammedMatcher() {

			public boolean match(PatternNodeHit hit) {

				QgmAccessOp op = (QgmAccessOp) hit.getHitMatchable();

				// op must be a sequence access
				if (!op.isSequenceAccess())
					return false;

				// Navigating to the housing operator can throw, and a failure here only means the
				// pattern does not apply, so it is logged and reported as no match.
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

					// A missing predicate is accepted, because the index can then serve the plain
					// path without any value restriction.
					QgmExpression predicate = op.getPredicate();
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
		// The root pattern node names the operator class and delegates the detailed checks to the
		// programmed matcher above.
		this.patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				programmedMatcher);

		this.patternNodes = exposePatternNodes();
	}

	/**
	 * Match if a secondary path index in conjunction with an element index
	 * supports the access operator.
	 */
	public boolean matchDynamically(Match match) throws XTCexception {
		// get operator from match root node
		QgmAccessOp ao = (QgmAccessOp) match.getMatchNode().getHit()
				.getHitMatchable();

		/*
		 * check if there are constraints (predicates and returning path) that
		 * match are covered by a path index in conjunction with an element index
		 */
		return IndexMatchingUtil.checkForPathIndexInElementIndex(context, ao, false);
		

	}

	/**
	 * Transform an access operator into a path index in element index scan plan.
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

		// The same lookup as in matchDynamically, so a match that passed there is expected to
		// yield a definition here; a null result would fail later at
		// pathIdxDef.getIncludingVocIDs().
		SingleIdxDefinition pathIdxDef = IndexMatchingUtil
				.findPathIndexInElementIndex(context, ao, false);
		if (pathIdxDef != null ) {
			// Usage is counted only for automatically generated indexes, which carry statistics
			// for deciding whether to keep them.
			if (pathIdxDef.isAutoGen())
				pathIdxDef.getAutoStat().incrementPalUsage();
		}
		// transform the access op's predicate
		if (qgmPredicate != null) {
			// The predicate is translated without a tuple generator, so it is evaluated by the
			// scan itself and not by a separate select operator.
			palPredicate = qgmPredicate.transform(context, (PalTupleGenerator) null);
		}

		// rewrite to path scan with predicate
		PalPathIndexInElementIndexScan scanOp = translateToPathIdxOverElementIdxScan(context, ao, pathIdxDef, palPredicate);
		
		PalAbstractOperator resultOp = scanOp;

		// handle projection specification
		if (qgmPSpec != null) {
			// build outer operator
			if (qgmPSpec.getOutputExpressions().size() > 0) {
				// The projection wraps the scan, but the scan is also passed directly so that the
				// projection can reach its tuple source.
				resultOp = new PalProjectOperator(context, qgmPSpec, resultOp,
						scanOp, true);
			}
			// The DdoCpCs operator goes outermost because context size, position and distinct
			// document order must be computed over the final projected sequence.
			if (qgmPSpec.getContextSize() || qgmPSpec.getContextPosition()
					|| qgmPSpec.getDistinctDocOrder()) {
				resultOp = new PalDdoCpCsOperator(context, qgmPSpec, resultOp,
						ao.isReverseAxis());
			}
		}

		if (resultOp != null) {
			ao.addPlan(resultOp, this.getClass().getSimpleName());
		} else
			throw new XTCexception("could not transform access operator");
	}

	public static PalPathIndexInElementIndexScan translateToPathIdxOverElementIdxScan(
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

		/*
		 * Translate the element test into a vocID. The vocID is used
		 * to access the element index distinctively
		 */
		String elemTest = IndexMatchingUtil.getQnameFromNodeTest(op.getNodeTest(), true);
		// The vocID looks up a clustering entry for this element, while the element index itself
		// is addressed by the qualified name in elemTest.
		int elementVocID = IndexMatchingUtil.getVocIDFromNameTest(context, loc, op.getNodeTest());
		
		/*
		 * The index may be partly secondary and partly primary. Hence, check
		 * if the vocID is clustered in the reserved space on the data pages
		 */
		IndexBuilder.Clustering clustering = null;
		// A per-element entry in the including map overrides the clustering of the whole index; if
		// the element has no entry or the map is null, the index-wide setting applies.
		HashMap clusteredVocIDs = pathIdxDef.getIncludingVocIDs();
		if (clusteredVocIDs != null) {
			Integer element = Integer.valueOf(elementVocID);
			clustering = (IndexBuilder.Clustering) clusteredVocIDs.get(element);
		}
		if (clustering == null) {
			clustering = pathIdxDef.getClustering();
		}
		
		// generate PAL path index scan operator and return it
		PalPathIndexInElementIndexScan pathIndexIdxElementScanOp = new PalPathIndexInElementIndexScan(
				context, loc, pathIdxDef.getIDasInt(), pathStr, pcrs, 
				elemTest, palPredicate, (clustering == IndexBuilder.Clustering.SPLID));
		// The scan is told to use SPLID clustering only when the resolved clustering is exactly
		// SPLID; any other value, including null, yields false.
		return pathIndexIdxElementScanOp;
	}
}
