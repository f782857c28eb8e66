package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * Base class for patterns that extract boolean predicates. Its transform does nothing.
 */
public abstract class BooleanPredicateExtractionPattern extends AbstractPattern
	implements Pattern {

	public BooleanPredicateExtractionPattern(QgmTranslationContext ctx) {
		super(ctx);
	}

	/**
	 * decides whether an expression can be marked as checkable;
	 * currently no expression is accepted
	 * 
	 * @param expr
	 * @return
	 * @throws XTCexception
	 */
	public static boolean checkBooleanExpr(XTCxqueryBinaryExpr expr) throws XTCexception
	{
		// No expression is accepted, so subclasses relying on this check never match.
		return false;
	}

	public void transform(Match match) throws XTCexception {
	}

}
