package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;

/**
 * Fuses a select that only projects the tuples of its single for input into the select or access
 * operator below it: the projection of the upper select is merged into the lower operator's
 * projection specification, and the lower operator takes the place of the upper select.
 */
public class SelectFusionPattern extends AbstractPattern implements Pattern {

	@Override
	public boolean keepInMesh() {
		return false;
	}

	public SelectFusionPattern() {
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XTCexception {
				QgmSelectOp upper = (QgmSelectOp) hit.getHitMatchable();
				// The upper select must only project: no predicate, no sorting, no correlated
				// input and exactly one tuple variable, and it must sit inside a tuple variable it
				// can be replaced in.
				if (!upper.isTrueSelectOp() || upper.getContainingTupleVariable() == null
						|| upper.getPredicate() != null || upper.getSortingSpecification() != null
						|| upper.getCorrelatedInput() != null || upper.getNoOfTupleVariables() != 1)
					return false;

				QgmTupleVariable tv = upper.getFirstTupleVariable();
				// Only a for tuple variable qualifies.
				if (!tv.isFor())
					return false;
				QgmOperator lower = tv.getInput();
				if (!(lower instanceof QgmAccessOp || (lower instanceof QgmSelectOp && ((QgmSelectOp) lower).isTrueSelectOp())))
					return false;

				QgmProjectionSpecification upperSpec = upper.getProjectionSpecification();
				QgmProjectionSpecification lowerSpec = lower.getProjectionSpecification();
				if (upperSpec == null || lowerSpec == null || upperSpec.returnsFromCorrelatedInput())
					return false;
				// the position and size flags may be set in only one of both specifications
				if ((upperSpec.getContextPosition() && lowerSpec.getContextPosition())
						|| (upperSpec.getContextSize() && lowerSpec.getContextSize()))
					return false;

				// the upper select must output plain references to its tuple variable (not to its
				// position or size), in the order of the lower operator's output
				ArrayList<QgmExpression> outputs = upperSpec.getOutputExpressions();
				if (outputs.isEmpty())
					return false;
				int last = -1;
				for (QgmExpression expr : outputs) {
					if (!expr.containsSingleTupleVariableReference() || !expr.containsTupleVariableRef(tv.getId())
							|| expr.getTupleVariableRefs().get(0).getContextMode() != null)
						return false;
					int mask = expr.getTupleVariableRefs().get(0).getProjectionMask();
					// Masks must rise strictly: 0, 2 passes, while 2, 0 or 1, 1 is rejected.
					if (mask <= last)
						return false;
					last = mask;
				}
				return true;
			}
		};
		patternRoot = new PatternNode("QgmSelectOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		this.patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
		MatchNode matchNode = match.getMatchNode();
		QgmSelectOp upper = (QgmSelectOp) matchNode.getHit().getHitMatchable();
		QgmTupleVariable tv = upper.getFirstTupleVariable();
		QgmOperator lower = tv.getInput();

		// Merged while lower is still below upper, before any link is changed.
		lower.getProjectionSpecification().mergeForSelectFusion(upper.getProjectionSpecification());

		// put the lower operator in the place of the upper select
		lower.detachFrom(tv, true);
		QgmTupleVariable parent = upper.getContainingTupleVariable();
		upper.detachFrom(parent, true);
		parent.replaceChild(upper, lower);
		// The parent tuple variable is marked to be traversed again, so patterns can match the new
		// operator.
		parent.setRetraverse(true);

		notifyModification(matchNode.getHit());
	}
}
