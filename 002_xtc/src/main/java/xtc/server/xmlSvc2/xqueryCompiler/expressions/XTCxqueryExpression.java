/*
 * Contract for every XQuery expression node: it is a Matchable for the rule engine, normalizes to
 * a possibly different expression that callers must use, reports a static type, and translates
 * into a QGM operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Interface that all expressions implement. 
 *
 */
public interface XTCxqueryExpression extends Matchable {

	public XTCxqueryExpression normalize(XTCxqueryContext qCntxt) 
					throws XTCexception;
	
    public XTCxqueryType getStaticType(XTCxqueryContext context) 
    throws XTCexception;
    
    /**
     * The second parameter is the input tuple producer; the implementations shown create their own
     * select operator when it is null.
     */
    public QgmOperator translateToQgm(QgmTranslationContext context, 
                                      QgmOperator qgmOperator) 
                              throws XTCexception;
	
	public String toString();
	
}
