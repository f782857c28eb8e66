/*
 * Wraps the argument of certain cardinality-testing functions in a positional FLWOR, so that only
 * the first item, or the first two, are read. The matcher accepts six functions in prefixed or
 * bare form. transform normalises the name, picks a position guard, and replaces the argument with
 * "for fs:dot at fs:position in arg where guard return fs:dot".
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class FirstPosOverFunctionIntroductionPattern extends AbstractPattern
		implements Pattern {
	private XTCxqueryContext context;

	public FirstPosOverFunctionIntroductionPattern(XTCxqueryContext context) {

		this.context = context;
		// Both "fn:"-prefixed and bare names are accepted for not, exists, empty, one-or-more,
		// zero-or-one and exactly-one.
		ProgrammedMatcher m = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit rootHit) {

				XTCxqueryFunctionCall fnCall = (XTCxqueryFunctionCall) rootHit
						.getHitMatchable();

				String fnName = fnCall.getFunctionName();

				return (fnName.equals("fn:not") || fnName.equals("not"))
						|| (fnName.equals("fn:exists") || fnName.equals("exists"))
						|| (fnName.equals("fn:empty") || fnName.equals("empty"))
						|| (fnName.equals("fn:one-or-more") || fnName
								.equals("one-or-more"))
						|| (fnName.equals("fn:zero-or-one") || fnName
								.equals("zero-or-one"))
						|| (fnName.equals("fn:exactly-one") || fnName
								.equals("exactly-one"));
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

		String fnName = fnCall.getFunctionName();

		// Bare names gain the "fn:" prefix, so each comparison below checks only the prefixed
		// form; "exists" becomes "fn:exists".
		if (!fnName.startsWith("fn:"))
			fnName = "fn:" + fnName;

		XTCxqueryExpression expr = fnCall.getArguments()
				.get(0);

		XTCxqueryType type = expr.getStaticType(context);

		XTCxqueryComparisonExpr posGuard = null;

		// not, exists and empty get the guard fs:position eq 1, but only when the argument's
		// static type is a sequence type.
		if ((fnName.equals("fn:not") || fnName.equals("fn:exists")
				|| fnName.equals("fn:empty"))
				&& type.isSequenceType()) {

			IntegerLiteral one = new IntegerLiteral(1);

			XTCxqueryVarRef posVarRef = new XTCxqueryVarRef("fs:position");

			// fs:position is declared in the context with the item type the code passes, so the
			// new variable reference can be resolved.
			context.declareVariable("fs:position", new XTCxqueryItemType(11));

			posGuard = new XTCxqueryComparisonExpr(XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON);

			posGuard.addOperand(posVarRef);
			posGuard.addOperand(one);
		} else if (fnName.equals("fn:zero-or-one")
				|| fnName.equals("fn:exactly-one")) {

			IntegerLiteral two = new IntegerLiteral(2);

			XTCxqueryVarRef posVarRef = new XTCxqueryVarRef("fs:position");

			context.declareVariable("fs:position", new XTCxqueryItemType(11));

			posGuard = new XTCxqueryComparisonExpr(XTCxqueryComparisonExpr.LE_VALUE_COMPARISON);

			posGuard.addOperand(posVarRef);
			posGuard.addOperand(two);
		}

		// one-or-more matches but gets no guard, and a sequence-typed check that fails leaves
		// posGuard null, so the call stays unchanged.
		if (posGuard != null) {

			XTCxqueryForClause clause = new XTCxqueryForClause(
					new XTCxqueryInBindingExpr("fs:dot", null, "fs:position",
							expr));
			clause.setWhereClause(new XTCxqueryWhereClause(posGuard));
			clause.setReturnClause(new XTCxqueryVarRef("fs:dot"));

			// The FLWOR replaces the argument inside the call itself, so the function now applies
			// to the filtered sequence.
			fnCall.replaceChild(expr, clause);
		}
	}

}
