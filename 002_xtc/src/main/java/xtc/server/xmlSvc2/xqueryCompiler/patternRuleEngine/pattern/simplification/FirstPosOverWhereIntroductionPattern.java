/*
 * Limits a where clause's condition to its first item when that condition has a sequence static
 * type. It rewrites the condition into "for fs:dot at fs:position in expr where fs:position eq 1
 * return fs:dot". There is no programmed matcher, so every where clause found below the current
 * node is a candidate; the type test in transform decides.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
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
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class FirstPosOverWhereIntroductionPattern extends AbstractPattern
		implements Pattern {

	private XTCxqueryContext context;

	public FirstPosOverWhereIntroductionPattern(XTCxqueryContext context) {

		// Used to compute the condition's static type and to declare fs:position.
		this.context = context;

		// No need for programmed matcher here..

		// this is straight-forward
		patternRoot = new PatternNode("XTCxqueryWhereClause", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null);
		// The root node is passed a null matcher, so the match depends only on the node being an
		// XTCxqueryWhereClause.
		this.patternNodes = exposePatternNodes();

	}

	@Override
	public void transform(Match m) throws XTCexception {
		PatternNodeHit rootHit = m.getMatchNode().getHit();

		XTCxqueryWhereClause where = (XTCxqueryWhereClause) rootHit
				.getHitMatchable();

		XTCxqueryExpression expr = where.getWhereExpression();

		XTCxqueryType type = expr.getStaticType(context);

		XTCxqueryComparisonExpr posGuard = null;

		// A condition that is not of sequence type leaves the clause unchanged.
		if (type.isSequenceType()) {

			IntegerLiteral one = new IntegerLiteral(1);

			XTCxqueryVarRef posVarRef = new XTCxqueryVarRef("fs:position");

			// fs:position is declared so the new reference to it resolves.
			context.declareVariable("fs:position", new XTCxqueryItemType(11));

			posGuard = new XTCxqueryComparisonExpr(XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON);

			posGuard.addOperand(posVarRef);
			posGuard.addOperand(one);

			// The original condition becomes the binding input of the new FOR clause, which then
			// replaces it inside the where clause.
			XTCxqueryForClause clause = new XTCxqueryForClause(
					new XTCxqueryInBindingExpr("fs:dot", null, "fs:position",
							expr));

			clause.setWhereClause(new XTCxqueryWhereClause(posGuard));
			clause.setReturnClause(new XTCxqueryVarRef("fs:dot"));

			where.replaceChild(expr, clause);
		}

	}

}
