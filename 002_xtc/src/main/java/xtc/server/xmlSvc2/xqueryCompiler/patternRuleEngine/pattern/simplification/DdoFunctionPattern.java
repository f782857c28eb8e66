/*
 * Removes fn:distinct-doc-order calls whose first argument is statically atomic or is a single
 * forward or reverse step, hoisting the argument into the call's position. The matcher filters by
 * function name, and transform decides from the argument's static type and class.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryForwardStep;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryReverseStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The following pattern checks if the expression is of atomic type or a single
 * forward or reverse step. If so, the DDO function node will be deleted from
 * the expression tree.
 */
public class DdoFunctionPattern extends AbstractPattern implements Pattern {

	/**
	 * Supplies the static type computation in transform.
	 */
	private XTCxqueryContext context;

	public DdoFunctionPattern(XTCxqueryContext context) {
		this.context = context;

		// The name must match "fn:distinct-doc-order" exactly; no unprefixed form is accepted.
		ProgrammedMatcher m = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit rootHit) {

				XTCxqueryFunctionCall fnCall = (XTCxqueryFunctionCall) rootHit
						.getHitMatchable();

				// proper function ?
				return (fnCall.getFunctionName()
						.equals("fn:distinct-doc-order"));
			}
		};

		this.patternRoot = new PatternNode("XTCxqueryFunctionCall", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				m);
		this.patternNodes = exposePatternNodes();

	}

	@Override
	public void transform(Match m) throws XTCexception {

		PatternNodeHit rootHit = m.getMatchNode().getHit();

		XTCxqueryFunctionCall fnCall = (XTCxqueryFunctionCall) rootHit
				.getHitMatchable();

		// Only the first argument is inspected.
		XTCxqueryExpression expr = fnCall.getArguments()
				.get(0);

		XTCxqueryType type = expr.getStaticType(context);

		// Either an atomic static type or a step expression as the argument allows the rewrite.
		// Any other argument, such as a path of several steps, keeps the call.
		if (type.isAtomicSequence() || type.isAnyAtomic()
				|| expr instanceof XTCxqueryForwardStep
				|| expr instanceof XTCxqueryReverseStep) {
			Matchable parent = fnCall.getParent();

			// A parentless call stays untouched.
			if (parent != null) {
				parent.replaceChild(fnCall, expr);
			}
		}

	}

}
