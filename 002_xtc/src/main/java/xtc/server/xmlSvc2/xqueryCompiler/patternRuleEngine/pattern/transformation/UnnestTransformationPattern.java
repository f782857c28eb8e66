/*
 * Maps every unnest operator of the query graph to a chain of plan operators. An unnesting
 * operator produces the tuples, a projection sits on top of it, and a duplicate-removal/context
 * operator and a tuple sort are added only when the output projection asks for them. Tuple sizes
 * come from the input of the first tuple variable, and the nesting reference mask comes from the
 * nesting specification. The top of the chain is registered as a plan, while the unnesting
 * operator itself is registered separately as the tuple generator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnnestingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;

public class UnnestTransformationPattern extends AbstractPattern implements
		Pattern {
	private XTCxqueryContext context;

	public UnnestTransformationPattern(XTCxqueryContext context) {
		this.context = context;
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) {
				// No extra condition: every QgmUnnestOp found by the descendant search is a match.
				return true;
			}
		};
		this.patternRoot = new PatternNode("QgmUnnestOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		this.patternNodes = exposePatternNodes();
	}

	public void transform(Match m) throws XTCexception {
		PatternNodeHit h = m.getMatchNode().getHit();
		QgmUnnestOp qgmUnnestOp = (QgmUnnestOp) h.getHitMatchable();
		ArrayList<QgmTupleVariable> forVars = qgmUnnestOp.getTupleVariables();

		// construct unnest operator
		QgmOperator tupleRefOp = forVars.get(0).getInput();
		int inTupleLength = tupleRefOp.getProjectionSpecification()
				.getTupleSize(false);
		QgmProjectionSpecification outProj = qgmUnnestOp
				.getProjectionSpecification();
		QgmNestingSpecification nesting = qgmUnnestOp
				.createAndGetNestingSpecification();
		// -1 is kept when the nesting specification has no nest references; otherwise the mask of
		// the first reference is used.
		int nestRefMask = -1;
		if (nesting.getNestRefs() != null) {
			QgmTupleVariableRef unnestRef = nesting
					.getNestRefs().get(0);
			nestRefMask = unnestRef.getProjectionMask();
		}
		// One slot for the unnested item, plus one more if the input projection uses position()
		// and one more if it uses last(); with both present the length is 3.
		int outTupleLength = 1;
		if (tupleRefOp.getProjectionSpecification().hasPositionFunction()) {
			outTupleLength++;
		}
		if (tupleRefOp.getProjectionSpecification().hasLastFunction()) {
			outTupleLength++;
		}
		// create unnesting operator
		PalUnnestingOperator unnest = new PalUnnestingOperator(context, forVars,
				nestRefMask, inTupleLength, outTupleLength);
		PalAbstractOperator root = unnest;
		// create projection operator
		root = new PalProjectOperator(context, outProj, root, unnest, true);
		// add remove duplicate and/or cp,cs operator
		if (outProj.getContextSize() || outProj.getContextPosition()
				|| outProj.getDistinctDocOrder()) {
			// Wraps the current root whenever context size, context position or distinct document
			// order is required by the output projection.
			root = new PalDdoCpCsOperator(context, outProj, root);
		}
		// Sorting is added last, so it orders the tuples after projection and any duplicate
		// removal.
		if (outProj.hasOutputOrdering()) {
			root = new PalTupleSortOperator(context, root, outProj
					.getOutputOrdering());
		}

		qgmUnnestOp.addPlan(root, this.getClass().getSimpleName());
		// The bare unnesting operator is registered here, not the chain root, so callers can reach
		// the tuple source below the wrappers.
		qgmUnnestOp.addTupleGenerator(unnest);
	}
}
