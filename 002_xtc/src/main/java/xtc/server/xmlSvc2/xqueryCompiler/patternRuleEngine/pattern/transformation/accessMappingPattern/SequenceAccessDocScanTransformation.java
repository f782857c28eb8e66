/*
 * Maps any sequence access operator to a plan built on a document partition scan using the
 * operator's node test, with no index check. Above the scan it stacks, in order, a select for the
 * predicate, a projection and a distinct-doc-order/context operator, each only when needed. The
 * finished plan is then registered on the access operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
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
 * Pattern to generate the right plan for sequence access operators. In this case,
 * access operators are transformed into document partition scans with the node
 * test specified by the access operator, with selection and projection on top
 * where needed.
 */

public class SequenceAccessDocScanTransformation extends AbstractPattern implements Pattern {

	/**
	 * Passed to each PAL operator built in transform.
	 */
	private XTCxqueryContext context;

	public SequenceAccessDocScanTransformation(XTCxqueryContext context) {
		this.context = context;
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit hit) {
				// Accepts every sequence access operator, with or without predicate or sorting
				// specification, so the sorting check is left to transform.
				QgmAccessOp op = (QgmAccessOp) hit.getHitMatchable();
				boolean result = false;
				if (op.isSequenceAccess()) {
					result = true;
				}
				return result;
			}
		};
		patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
		QgmAccessOp op = (QgmAccessOp) match.getMatchNode().getHit()
				.getHitMatchable();
		QgmExpression predicateExpr = null;
		NodeTest docScanNodeTest = null;
		QgmProjectionSpecification projectionSpec = null;
		PalAbstractOperator resultOperator = null;
		
		if (op.hasPredicate()) {
			predicateExpr = op.getPredicate();
		}
		// sorting spec not allowed here
		if (op.hasSortingSpecification()) {
			// Thrown before any operator is built, so no plan is added for an operator with a
			// sorting specification.
			throw new XTCexception("NodeAccessDocxScanTransformation [transform] " +
					"Sorting not allowed on access operator");
		}
		if (op.hasProjectionSpecification()) {
			projectionSpec = op.createAndGetProjectionSpecification();
		}
		
		docScanNodeTest =  op.getNodeTest();

		// 1. plain doc scan
        PalDocumentPartitionScan docScan;
        docScan = new PalDocumentPartitionScan(context, op.getLocator(), docScanNodeTest);
		resultOperator =  docScan;
		
		// 2. selection
		if (predicateExpr != null && resultOperator != null) {
			// The select evaluates the predicate over the scan output, receiving both the current
			// top operator and the scan itself.
			resultOperator = new PalSelectOperator(context, predicateExpr,
					resultOperator, docScan, true);
		}
		// 3. projection
		if (projectionSpec != null) {
            // With an empty output list no projection is added, but the distinct-doc-order/context
            // step below can still apply.
            if (projectionSpec.getOutputExpressions().size() > 0) {
                resultOperator = new PalProjectOperator(context, projectionSpec,
                                                        resultOperator, docScan, true);
            }
            boolean contextSize = projectionSpec.getContextSize();
			boolean contextPosition = projectionSpec.getContextPosition();
			boolean ddo = projectionSpec.getDistinctDocOrder();
			
			if (contextSize || contextPosition || ddo) {
				// Wraps whatever is currently on top: the projection, the select or the bare scan.
				resultOperator = new PalDdoCpCsOperator(context, projectionSpec,
						resultOperator, op.isReverseAxis());
			}
		}

		if (resultOperator != null) {
			// Registered under this class's simple name.
			op.addPlan(resultOperator, getClass().getSimpleName());
		} else{
			throw new XTCexception("could not transform access operator");
		}
	
	}

}
