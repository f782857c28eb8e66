/*
 * Removes an fn:data call when the static type of its first argument is atomic, putting the
 * argument in the call's place. The matcher selects calls by the exact name "fn:data"; transform
 * then checks the type and rewrites the parent.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The following pattern checks if the expression is of atomic type. If so, the
 * DATA function node will be deleted from the expression tree.
 */
public class DataFunctionPattern extends AbstractPattern implements Pattern {

	/**
	 * Supplies the static type computation in transform.
	 */
	private XTCxqueryContext context;

	public DataFunctionPattern(XTCxqueryContext context) {

		this.context = context;

		// Only the prefixed name "fn:data" matches; a bare "data" call is not selected.
		ProgrammedMatcher m = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit rootHit) {
				XTCxqueryFunctionCall fnCall = (XTCxqueryFunctionCall) rootHit
						.getHitMatchable();

				return (fnCall.getFunctionName().equals("fn:data"));
			}
		};

		this.patternRoot = new PatternNode("XTCxqueryFunctionCall", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				m);

		this.patternNodes = exposePatternNodes();

	}

	@Override
	public void transform(Match m) throws XTCexception {

		PatternNodeHit rootHit = m.getMatchNode().getHit();

		// Tests passed for this pattern

		XTCxqueryFunctionCall fnCall = (XTCxqueryFunctionCall) rootHit
				.getHitMatchable();

		// Only the first argument is examined; the call is assumed to have at least one.
		XTCxqueryExpression expr = fnCall.getArguments()
				.get(0);

		// A type that is neither an atomic sequence nor any-atomic leaves the call unchanged.
		XTCxqueryType type = expr.getStaticType(context);

		// We proceed only if the expression is definitely of atomic type
		if (type.isAtomicSequence() || type.isAnyAtomic()) {
			Matchable parent = fnCall.getParent();

			// A call with no parent is left in place, because there is nothing to attach the
			// argument to.
			if (parent != null) {
				parent.replaceChild(fnCall, expr);
			}
		}

	}

}
