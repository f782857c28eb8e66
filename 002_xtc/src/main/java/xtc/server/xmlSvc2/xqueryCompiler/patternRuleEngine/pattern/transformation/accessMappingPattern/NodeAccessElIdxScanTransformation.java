/*
 * Maps a node access operator to a plan based on an element index scan, used when an element index
 * covering the step's name exists for the accessed document. Matching has two stages. The static
 * matcher accepts node accesses on supported axes whose node test is an element or name test with
 * a qualified name. matchDynamically then resolves that name to a vocabulary ID and searches the
 * document's indexes for an element index that contains it. transform builds the scan for the axis
 * and stacks select, project and duplicate-removal/context operators in the same order as the
 * document-scan mapping.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalChildElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalDescendantElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingSiblingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingSiblingElIdxScanOperator;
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
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class NodeAccessElIdxScanTransformation extends AbstractPattern implements
		Pattern {
	/**
	 * Supplies the transaction and index list in matchDynamically and is passed to every plan
	 * operator built in transform.
	 */
	protected XTCxqueryContext context;

	public NodeAccessElIdxScanTransformation(XTCxqueryContext context) {
		this.context = context;
		ProgrammedMatcher matcher = new ProgrammedMatcher() {

			public boolean match(PatternNodeHit hit) {
				QgmAccessOp accessOp = (QgmAccessOp) hit.getHitMatchable();
				if (!accessOp.isNodeAccess()) {
					return false;
				}
				// axes without an element index scan operator
				switch (accessOp.getAxis()) {
				case XTCxqueryAxisStep.ATTRIBUTE_STEP:
				case XTCxqueryAxisStep.SELF_STEP:
				case XTCxqueryAxisStep.PARENT_STEP:
				case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
				case XTCxqueryAxisStep.ANCESTOR_STEP:
					return false;
				default:
					break;
				}
				// check for index match
				NodeTest nT = accessOp.getNodeTest();
				// Only element tests and name tests can lead to an index; any other NodeTest type
				// is rejected before a name is extracted.
				if(!(nT instanceof XTCxqueryElementTest) && !(nT instanceof XTCxqueryNameTest)){
					return false;
				}
				// index availability is checked in matchDynamically
				return IndexMatchingUtil.getQnameFromNodeTest(accessOp
						.getNodeTest(), true) != null;
			}
		};
		this.patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		this.patternNodes = exposePatternNodes();
	}

	/**
	 * Second matching stage, run on a match the static matcher accepted. Returns true on the first
	 * element index of the document that contains the name's vocabulary ID, and false when the
	 * name cannot be derived or no such index exists.
	 */
	public boolean matchDynamically(Match m) throws XTCexception {
		QgmAccessOp accessOp = (QgmAccessOp) m.getMatchNode().getHit()
				.getHitMatchable();
		NodeTest nT = accessOp.getNodeTest();
		String qname = IndexMatchingUtil.getQnameFromNodeTest(nT, true);
		// Checked again because this method reads the node test on its own and does not rely on
		// the static stage having run.
		if(qname == null){
			return false;
		}
		Locator doc = accessOp.getLocator();
		// A missing locator throws instead of returning false, so it aborts matching rather than
		// reporting no match.
		if (doc == null) {
			throw new XTCexception(
					"AccessElIdx [matchDynamically] no document for access operator found");
		}
		// The name is turned into a vocabulary ID through the document's dictionary within the
		// current transaction, and index membership is then tested by that ID.
		int vocID = doc.getDictionary().getVocabularyID(this.context.getTransaction(), qname);
		List<SingleIdxDefinition> indexes = context.getIndexes(doc);
		for (SingleIdxDefinition index : indexes) {
			// Only ELEMENT-type indexes count; the ID test is called with the flag set to true.
			if (index.getType() == IndexBuilder.TYPE.ELEMENT
					&& index.elementIndexContainsVocID(vocID, true)) {
				if(index.isAutoGen()){
					// increment the index use statistics
					index.getAutoStat().incrementPalUsage();
				}				
				return true;
			}
		}
		// Reached when the document has no indexes or none of its element indexes contains the ID.
		return false;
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
		PalAbstractAxisAccessOperator elScanOp = null;
		PalAbstractOperator root = null;
		
		// extract predicate
		if (accessOp.hasPredicate()) {
			predicate = accessOp.getPredicate();
		}
		// sorting is not supported on access operators
		if (accessOp.hasSortingSpecification()) {
			// As in the document-scan mapping, sorting is refused with an exception because no
			// ordering operator is built here.
			throw new XTCexception(
					"NodeAccessElIdxScanTransformation [transform] Sorting not allowed on access operator");
		}
		// extract projection specification
		if (accessOp.hasProjectionSpecification()) {
			// The specification is obtained through createAndGetProjectionSpecification rather
			// than a plain getter.
			projection = accessOp.createAndGetProjectionSpecification();
		}

		// create elScan operator
		switch (accessOp.getAxis()) {
		case XTCxqueryAxisStep.CHILD_STEP: // child
			elScanOp = new PalChildElIdxScanOperator(this.context, accessOp);
			break;
		case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP: // descendant-or-self
			// true selects descendant-or-self, while the same operator class with false below
			// serves the plain descendant axis.
			elScanOp = new PalDescendantElIdxScanOperator(this.context, accessOp,
					true);
			break;
		case XTCxqueryAxisStep.DESCENDANT_STEP: // descendant
			elScanOp = new PalDescendantElIdxScanOperator(this.context, accessOp,
					false);
			break;
		case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP: // following-sibling
			elScanOp = new PalFollowingSiblingElIdxScanOperator(this.context, accessOp);
			break;
		case XTCxqueryAxisStep.FOLLOWING_STEP: // following
			elScanOp = new PalFollowingElIdxScanOperator(this.context, 	accessOp);
			break;
		case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP: // preceding-sibling
			elScanOp = new PalPrecedingSiblingElIdxScanOperator(this.context,	accessOp);
			break;
		case XTCxqueryAxisStep.PRECEDING_STEP: // preceding
			elScanOp = new PalPrecedingElIdxScanOperator(this.context, accessOp);
			break;
			// unsupported axes
		default:
			// Reached for any axis without a case above, so the exception carries the axis code.
			throw new XTCexception("AccessElIdxScanTranformationPattern [transform] unsupported axis : "+ accessOp.getAxis());
		}
		root = elScanOp;

		// create select operator
		if (predicate != null && root != null) {
			selectOp = new PalSelectOperator(this.context, predicate, root,
					elScanOp, true);
			root = selectOp;
		}
		// create projection operator
		if (projection != null) {
			// With no output expressions the project operator is skipped, but duplicate removal or
			// context handling can still be added.
			if (projection.getOutputExpressions().size() > 0) {
				projectOp = new PalProjectOperator(this.context, projection,
						root, elScanOp, true);
				root = projectOp;
			}
			// add remove duplicate and/or cp,cs operator
			if (projection.getContextSize() || projection.getContextPosition()
					|| projection.getDistinctDocOrder()) {
				// Wraps the current top of the stack and passes the reverse-axis flag of the
				// access operator.
				ddoCpCsOp = new PalDdoCpCsOperator(this.context, projection,
						root, accessOp
								.isReverseAxis());
				root = ddoCpCsOp;
			}
		}
		// Only a non-null root is registered as a plan; otherwise an exception reports that the
		// access operator could not be transformed.
		if (root != null) {
			accessOp.addPlan(root, this.getClass().getSimpleName());
		} else {
			throw new XTCexception(
					"NodeAccessElIdxScanTransformation [transform] could not transform access operator");
		}
	}
}
