/*
 * Turns each tuple-variable reference that stands on its own in the query graph, with no
 * containing expression, into a tuple-access plan operator. The constructor builds a single-node
 * pattern whose matcher accepts only such references. transform then checks whether the reference
 * belongs to a for variable and registers a PalTupleAccessOperator as a plan of the reference. The
 * context given at construction is passed to that operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class TupVarRefTransformationPattern extends AbstractPattern implements
		Pattern {
	/**
	 * Stored only so transform can pass it to the PalTupleAccessOperator it creates.
	 */
	private XTCxqueryContext context;

	public TupVarRefTransformationPattern(XTCxqueryContext context) {
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) {
				try {
					QgmTupleVariableRef tupleVarRef = (QgmTupleVariableRef) hit
							.getHitMatchable();
					// References nested inside an expression are rejected, so transform only sees
					// standalone ones; if the lookup throws, the hit counts as no match instead of
					// aborting matching.
					return tupleVarRef.getContainingExpression() == null;
				} catch (XTCexception e) {
					return false;
				}
			}
		};

		this.patternRoot = new PatternNode("QgmTupleVariableRef", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				matcher);
		this.patternNodes = exposePatternNodes();
		this.context = context;
	}

	@Override
	public void transform(Match m) throws XTCexception {
		MatchNode pn = m.getMatchNode();
		PatternNodeHit hit = pn.getHit();
		QgmTupleVariableRef qgmTupleVarRef = (QgmTupleVariableRef) hit
				.getHitMatchable();
		// Stays false when the reference has no containing tuple variable or that variable is not
		// a for variable; the flag is then handed to the access operator together with the
		// reference's projection mask.
		boolean isForVariable = false;
		QgmTupleVariable relatedForVariable = qgmTupleVarRef
				.getContainingTupleVariable();
		if (relatedForVariable != null && relatedForVariable.isFor()) {
			isForVariable = true;
		}
		PalTupleAccessOperator tupleAccessOp = new PalTupleAccessOperator(
				this.context, qgmTupleVarRef.getProjectionMask(), isForVariable);
		qgmTupleVarRef.addPlan(tupleAccessOp, this.getClass().getSimpleName());
	}
}
