package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDocScanFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitAdapter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalDocumentPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * This transformation pattern rewrites a sequence access operator into a
 * filter on a document scan that is shared via a split operator.
 */
public class SequenceAccessSingletonDocScanTransformation extends
		AbstractPattern implements Pattern {

	// provide the context for transforming the matches
	private XTCxqueryContext context;

	/**
	 * Accepts every sequence access without further checks, so it can act as the fallback when no
	 * index pattern applies.
	 */
	public SequenceAccessSingletonDocScanTransformation(XTCxqueryContext context) {

		this.context = context;
		ProgrammedMatcher programmedMatcher = new ProgrammedMatcher() {

			public boolean match(PatternNodeHit hit) {

				QgmAccessOp op = (QgmAccessOp) hit.getHitMatchable();

				// op must be a sequence access
				if (!op.isSequenceAccess())
					return false;

				return true;
			}
		};
		this.patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				programmedMatcher);

		this.patternNodes = exposePatternNodes();
	}

	/**
	 * Transform an access operator into a document scan filter plan.
	 */
	public void transform(Match match) throws XTCexception {

		// get the operator from the match
		QgmAccessOp ao = (QgmAccessOp) match.getMatchNode().getHit()
				.getHitMatchable();
		
		// get the predicate from the access operator
		QgmExpression qgmPredicate = null;
		
		// get the projection specification from the access operator
		QgmProjectionSpecification qgmPSpec = null;

		PalDocumentPartitionScan scan;

		// get the predicate
		if (ao.hasPredicate()) {
			qgmPredicate = ao.getPredicate();
		}

		// check for sorting
		if (ao.hasSortingSpecification()) {
			// Sorting is rejected at transform time because the matcher does not filter it out, so
			// a matched operator with sorting aborts the transformation.
			throw new XTCexception(
					"NodeAccessDocxScanTransformation [transform] Sorting not allowed on access operator");
		}

		// get the projection specification
		if (ao.hasProjectionSpecification()) {
			// createAndGetProjectionSpecification is used here, while the index transformations
			// use getProjectionSpecification.
			qgmPSpec = ao.createAndGetProjectionSpecification();
		}

		// get the node test
		NodeTest nt = ao.getNodeTest();
		
		/* 
		 * check whether there is already a doc scan split operator
		 * and create it if there is not.
		 */
		PalSplitOperator splitOp = context.getDocScanSplitOperator(ao.getLocator());
		// There is one split operator per locator in the context, so all sequence accesses on the
		// same collection share a single document scan.
		if (splitOp == null) {
			/*
			 * create the scan on the collection that is documented
			 * by the locator object contained by the access operator
			 */
			scan = new PalDocumentPartitionScan(context, ao.getLocator());

			/*
			 * create the split operator and set the scan to be its
			 * input operator
			 */
			splitOp = new PalSplitOperator(context);
			// The scan becomes the sole input of the split; the null first argument selects no
			// specific input slot.
			splitOp.setInputOperator(null, scan);

			// put the split operator to the context object
			context.setDocScanSplitOperator(ao.getLocator(), splitOp);
		}
		
		/*
		 * create split adapter that shares the job of its split
		 * operator
		 */
		PalSplitAdapter saOp = new PalSplitAdapter(splitOp);

		// create the pal doc scan filter operator and add it to the 
		// split operator
		PalDocScanFilter dsfOp = new PalDocScanFilter(context, nt, 
														ao.getLocator(), 
														saOp);
		// Each filter is registered with the split so that one pass over the document feeds every
		// filter on that collection.
		context.addDocScanFilter(splitOp, dsfOp);

		PalAbstractOperator resultOp = dsfOp;

		// finally add the predicate
		if ((qgmPredicate != null) && (resultOp != null)) {
			// The select evaluates the original QGM predicate over filter output, since a document
			// scan cannot apply it itself.
			resultOp = new PalSelectOperator(context, qgmPredicate, // keep the
					resultOp, // pal
					dsfOp, // input
					true); // operator
		}

		// handle projection specification
		if (qgmPSpec != null) {
			// build outer operator
			if (qgmPSpec.getOutputExpressions().size() > 0) {
				resultOp = new PalProjectOperator(context, qgmPSpec, resultOp,
						dsfOp, true);
			}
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
}
