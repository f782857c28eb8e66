/*
 * Rewrites a two-operand and of bounds on one atomized value into a single between expression
 * inside the query graph. The matcher and transform both run getBounds on the hit and expression:
 * the matcher accepts only a non-null result, and transform computes it again and assumes it is
 * non-null. getBound reads one comparison into a Bound, getBounds pairs a lower with an upper one,
 * and transform swaps the and for the new expression in its parent. keepInMesh returns false.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AtomizeFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.DataFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Replaces an and of a lower bound comparison (&gt;, &gt;=) and an upper bound comparison (&lt;,
 * &lt;=) of the same atomized tuple variable with literals by a between expression, e.g.
 * <code>data($x) &gt; 1 and data($x) &lt;= 5</code> by <code>between(data($x), 1, 5, false, true)</code>.
 */
public class RangeQueryDetectionPattern extends AbstractPattern implements Pattern {

	@Override
	public boolean keepInMesh() {
		return false;
	}

	public RangeQueryDetectionPattern() {
		// getBounds does all the checking, so a hit is reported exactly when transform can build a
		// between expression from it.
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XTCexception {
				return getBounds((XTCxqueryAndExpr) hit.getHitMatchable()) != null;
			}
		};
		patternRoot = new PatternNode("XTCxqueryAndExpr", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		this.patternNodes = exposePatternNodes();
	}

	/**
	 * Returns the tuple variable reference if op is fn:data (or an atomization) of exactly one
	 * tuple variable reference, else null.
	 */
	public static QgmTupleVariableRef checkFnDataFunction(QgmOperator op) {
		if (op instanceof XTCxqueryFunctionCall) {
			XTCxqueryFunctionCall fncall = (XTCxqueryFunctionCall) op;
			if (fncall.getFunction() instanceof DataFunction || fncall.getFunction() instanceof AtomizeFunction) {
				ArrayList<QgmOperator> args = fncall.getQgmArguments();
				// Example: data($x) yields the reference to $x, while a call whose single argument
				// is any other operator, or a call with two arguments, yields null.
				if (args != null && args.size() == 1 && args.get(0) instanceof QgmTupleVariableRef) {
					return (QgmTupleVariableRef) args.get(0);
				}
			}
		}
		return null;
	}

	@Override
	public void transform(Match match) throws XTCexception {
		MatchNode matchNode = match.getMatchNode();
		XTCxqueryAndExpr andExpr = (XTCxqueryAndExpr) matchNode.getHit().getHitMatchable();
		Bound[] bounds = getBounds(andExpr);
		// The matcher has already run getBounds on this same expression, so bounds is not null and
		// index 0 is always the lower bound.
		Bound lower = bounds[0];
		Bound upper = bounds[1];

		// The between expression takes its operand from the lower bound's data call; the upper
		// bound's call is dropped, which is correct only because getBounds has checked that both
		// refer to the same variable and mask.
		XTCxqueryBetweenExpr between = new XTCxqueryBetweenExpr(lower.data, lower.key, upper.key,
				lower.inclusive, upper.inclusive);
		Matchable parent = andExpr.getParent();
		parent.replaceChild(andExpr, between);
		// replaceChild only updates the parent; the new expression's own parent link is set here.
		between.setParent(parent);

		notifyModification(matchNode.getHit());
	}

	/**
	 * One side of the range: the atomized operand, the literal value and whether it is included.
	 */
	private static class Bound {
		/**
		 * The whole data call, reused as the operand of the between expression.
		 */
		QgmOperator data;
		/**
		 * Only used to check that both bounds read the same tuple variable and projection.
		 */
		QgmTupleVariableRef ref;
		PalItem key;
		boolean inclusive;
		/**
		 * True if the literal is the smallest allowed value.
		 */
		boolean lower;
	}

	/**
	 * The lower and the upper bound of the and, or null if it is no range predicate.
	 */
	private static Bound[] getBounds(XTCxqueryAndExpr andExpr) throws XTCexception {
		ArrayList<QgmOperator> operands = andExpr.getQgmOperands();
		// An and with three or more operands is never rewritten.
		if (operands == null || operands.size() != 2)
			return null;
		Bound a = getBound(operands.get(0));
		Bound b = getBound(operands.get(1));
		// Two bounds on the same side, as in data($x) > 1 and data($x) > 2, are no range.
		if (a == null || b == null || a.lower == b.lower)
			return null;
		// Both must be the same tuple variable object with the same projection mask; a different
		// mask reads a different value of that variable.
		if (a.ref.getTupleVariable() != b.ref.getTupleVariable()
				|| a.ref.getProjectionMask() != b.ref.getProjectionMask())
			return null;
		// Example: for data($x) <= 5 and data($x) > 1, a is the upper and b the lower bound, so
		// the result is {b, a}.
		return a.lower ? new Bound[] { a, b } : new Bound[] { b, a };
	}

	private static Bound getBound(QgmOperator op) throws XTCexception {
		if (!(op instanceof XTCxqueryComparisonExpr))
			return null;
		XTCxqueryComparisonExpr cmp = (XTCxqueryComparisonExpr) op;
		// Node comparisons and comparisons that are neither greater nor less, such as equality,
		// are left alone.
		if (cmp.isNodeComparison() || !(cmp.isGreaterCmp() || cmp.isLessCmp()))
			return null;
		ArrayList<QgmOperator> cmpOps = cmp.getQgmOperands();
		if (cmpOps == null || cmpOps.size() != 2)
			return null;
		Bound bound = new Bound();
		Literal literal;
		boolean dataLeft;
		// The data call may be on either side of the literal; dataLeft records which side it was
		// on, because that decides what kind of bound it is.
		if ((bound.ref = checkFnDataFunction(cmpOps.get(0))) != null && cmpOps.get(1) instanceof Literal) {
			bound.data = cmpOps.get(0);
			literal = (Literal) cmpOps.get(1);
			dataLeft = true;
		} else if ((bound.ref = checkFnDataFunction(cmpOps.get(1))) != null && cmpOps.get(0) instanceof Literal) {
			bound.data = cmpOps.get(1);
			literal = (Literal) cmpOps.get(0);
			dataLeft = false;
		} else {
			return null;
		}
		// data($x) > 1 and 1 < data($x) are both lower bounds
		bound.lower = dataLeft ? cmp.isGreaterCmp() : cmp.isLessCmp();
		// Taken from the comparison itself, so >= and <= include the literal and > and < exclude
		// it.
		bound.inclusive = cmp.isInclusiveComparison();
		// The literal is turned into its value once, while the expression is being rewritten.
		bound.key = literal.evaluate(null, null);
		return bound;
	}
}
