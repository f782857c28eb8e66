package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalElIdxPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Pattern to generate the right plan for sequence access operators. In this case,
 * non-attribute sequence access operators are transformed into an element-index
 * partition scan that selects all nodes with a given name, with selection and
 * projection on top where needed.
 * In the method matchDynamically, it is checked, if an element-index on
 * a document (partition) exists which matches the node-test of the access
 * operator.
 */

public class SequenceAccessElIdxScanTransformation extends AbstractPattern implements Pattern {

	private XTCxqueryContext context;

	public SequenceAccessElIdxScanTransformation(XTCxqueryContext context) {
		this.context = context;
		// Attribute sequences are excluded since the element index only holds element names.
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			
			@Override
			public boolean match(PatternNodeHit hit) {
				QgmAccessOp op = (QgmAccessOp) hit.getHitMatchable();
				boolean result = false;
				if (op.isSequenceAccess()) {
					if (!op.isAttrSequence()) {
						result = true;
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
        // Succeeds only when an element index matches the node test; transform assumes this.
        QgmAccessOp op = (QgmAccessOp) match.getMatchNode().getHit().getHitMatchable();
        return (IndexMatchingUtil.checkForElementIndex(context, op));
	}
    
	/**
	 * assumes, that a selection (+ projection) over an element-index scan is cheaper than a document
	 * partition scan with the given node-test
	 */
	@Override
	public void transform(Match match) throws XTCexception {
		
		QgmAccessOp op = (QgmAccessOp) match.getMatchNode().getHit()
				.getHitMatchable();
		QgmExpression predicateExpr = null;
		NodeTest test = null;
		String qname = null;
		QgmProjectionSpecification projectionSpec = null;
		PalAbstractOperator resultOperator = null;

		if (op.hasPredicate()) {
			predicateExpr = op.getPredicate();
		}
		// sorting spec not allowed here
		if (op.hasSortingSpecification()) {
			throw new XTCexception("NodeAccessElIdxScanTransformation [transform] " +
					"Sorting not allowed on access operator");
		}
		if (op.hasProjectionSpecification()) {
			projectionSpec = op.createAndGetProjectionSpecification();
		}
		
		test = op.getNodeTest();
		// The qname derived from the node test selects the index entries; all nodes with that name
		// are returned.
		qname = IndexMatchingUtil.getQnameFromNodeTest(test, true);
        
        // 1. element-index partition scan
        PalElIdxPartitionScan elIdxScan;
		elIdxScan = new PalElIdxPartitionScan(context, op.getLocator(), qname, null);
		resultOperator =  elIdxScan;

		// 2. selection
		if (predicateExpr != null && resultOperator != null) {
			// Unlike the content-index plan, the predicate is not pushed into the scan and is
			// evaluated by a selection.
			resultOperator = new PalSelectOperator(context, predicateExpr,
					resultOperator, elIdxScan, true);
		}
		// 3. projection
		if (projectionSpec != null) {
            if (projectionSpec.getOutputExpressions().size() > 0) {
                resultOperator = new PalProjectOperator(context, projectionSpec,
						resultOperator, elIdxScan, true);
            }
			boolean contextSize = projectionSpec.getContextSize();
			boolean contextPosition = projectionSpec.getContextPosition();
			boolean ddo = projectionSpec.getDistinctDocOrder();
			// Applied after selection and projection so ordering and context values match the
			// final sequence.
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
