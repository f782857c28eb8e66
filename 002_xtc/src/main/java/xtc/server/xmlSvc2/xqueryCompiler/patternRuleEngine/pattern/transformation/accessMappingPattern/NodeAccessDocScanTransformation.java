/*
 * Maps a node access operator to a plan based on a document scan. The matcher excludes the
 * attribute, self, parent, ancestor-or-self and ancestor axes. transform first reads the predicate
 * and projection and rejects sorting. It then picks the scan operator for the axis and stacks a
 * select, a project and a duplicate-removal/context operator on top of it, each only when needed.
 * Every wrapper takes the previous root as its input and the scan as its tuple generator, and the
 * top of the stack is registered as the plan of the access operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalChildDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalDescendantDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class NodeAccessDocScanTransformation extends AbstractPattern implements
		Pattern {
	private XTCxqueryContext context;

	public NodeAccessDocScanTransformation(XTCxqueryContext context) {
		this.context = context;
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) {
				QgmAccessOp accessOp = (QgmAccessOp) hit.getHitMatchable();
				// Document and collection accesses are rejected here, leaving them to the
				// document/collection pattern.
				if (!accessOp.isNodeAccess()) {
					return false;
				}
				// axes without a doc scan operator
				switch (accessOp.getAxis()) {
				case XTCxqueryAxisStep.ATTRIBUTE_STEP:
				case XTCxqueryAxisStep.SELF_STEP:
				case XTCxqueryAxisStep.PARENT_STEP:
				case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
				case XTCxqueryAxisStep.ANCESTOR_STEP:
					return false;
				default:
					// Any axis not listed above matches, even one that transform has no case for;
					// that case throws in transform.
					return true;
				}
			}
		};
		this.patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		this.patternNodes = exposePatternNodes();
	}

	public void transform(Match m) throws XTCexception {
		MatchNode pn = m.getMatchNode();
		PatternNodeHit hit = pn.getHit();

		QgmAccessOp accessOp = (QgmAccessOp) hit.getHitMatchable();

		QgmExpression predicate = null;
		PalSelectOperator selectOp = null;
		PalDdoCpCsOperator ddoCpCsOp = null;
		QgmProjectionSpecification projection = null;
		PalProjectOperator projectOp = null;
		PalAbstractAxisAccessOperator docScanOp = null;
		PalAbstractOperator root = null;

		// extract predicate
		if (accessOp.hasPredicate()) {
			predicate = accessOp.getPredicate();
		}
		// sorting is not supported on access operators
		if (accessOp.hasSortingSpecification()) {
			// Sorting raises an exception instead of being ignored, because no ordering operator
			// is built in this plan.
			throw new XTCexception("AccessTransformationPattern [transform] Sorting not allowed on access operator");
		}
		// extract projection specification
		if (accessOp.hasProjectionSpecification()) {
			// The specification is obtained through createAndGetProjectionSpecification rather
			// than a plain getter.
			projection = accessOp.createAndGetProjectionSpecification();
		}

		// create doc scan operator
		switch (accessOp.getAxis()) {
		case XTCxqueryAxisStep.CHILD_STEP: // child
			docScanOp = new PalChildDocScanOperator(this.context, accessOp);
			break;
		case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP: // descendant-or-self
			// The boolean chooses between the two descendant axes: true for descendant-or-self
			// below, false for plain descendant.
			docScanOp = new PalDescendantDocScanOperator(this.context, accessOp,
					true);
			break;
		case XTCxqueryAxisStep.DESCENDANT_STEP: // descendant
			docScanOp = new PalDescendantDocScanOperator(this.context, accessOp,
					false);
			break;
		case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP: // following-sibling
			docScanOp = new PalFollowingSiblingDocScanOperator(this.context,
					accessOp);
			break;
		case XTCxqueryAxisStep.FOLLOWING_STEP: // following
			docScanOp = new PalFollowingDocScanOperator(this.context, accessOp);
			break;
		case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP: // preceding-sibling
			docScanOp = new PalPrecedingSiblingDocScanOperator(this.context,
					accessOp);
			break;
		case XTCxqueryAxisStep.PRECEDING_STEP: // preceding
			docScanOp = new PalPrecedingDocScanOperator(this.context, accessOp);
			break;
		// unsupported axes
		default:
			// Reached for any axis without a case above, including ones the matcher lets through,
			// so the exception carries the axis code.
			throw new XTCexception("AccessDocScanTranformationPattern [transform] unsupported axis : " + accessOp.getAxis());
		}
		root = docScanOp;

		// create select operator
		if (predicate != null && root != null) {
			selectOp = new PalSelectOperator(this.context, predicate, root,
					docScanOp, true);
			root = selectOp;
		}
		// create projection operator
		if (projection != null) {
			// A projection with no output expressions skips the project operator but can still add
			// the duplicate-removal/context operator below.
			if (projection.getOutputExpressions().size() > 0) {
				projectOp = new PalProjectOperator(this.context, projection,
						root, docScanOp, true);
				root = projectOp;
			}
			// add remove duplicate and/or cp,cs operator
			if (projection.getContextSize() || projection.getContextPosition()
					|| projection.getDistinctDocOrder()) {
				// Wraps whatever is on top so far, whether that is the scan, the select or the
				// project, and passes the access operator's reverse-axis flag.
				ddoCpCsOp = new PalDdoCpCsOperator(this.context, projection,
						root, accessOp.isReverseAxis());
				root = ddoCpCsOp;
			}
		}

		// Only a non-null root is registered as a plan; otherwise an exception reports that the
		// access operator could not be transformed.
		if (root != null) {
			accessOp.addPlan(root, this.getClass().getSimpleName());
		} else {
			throw new XTCexception("NodeAccessDocScanTransformation [transform] could not transform access operator");
		}
	}
}
