package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AtomizeFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.DataFunction;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Replaces an and of a lower and an upper bound comparison on the same atomized tuple variable by a
 * between expression.
 */
public class RangeQueryDetectionPattern extends AbstractPattern implements Pattern {

	public RangeQueryDetectionPattern() {
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XTCexception {
				return false;
			}
		};
		patternRoot = new PatternNode("XTCxqueryAndExpr", null, 1, 1, matcher);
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
				ArrayList args = fncall.getQgmArguments();
				if (args != null && args.size() == 1 && args.get(0) instanceof QgmTupleVariableRef) {
					return (QgmTupleVariableRef) args.get(0);
				}
			}
		}
		return null;
	}

	@Override
	public void transform(Match match) throws XTCexception {
	}
}
