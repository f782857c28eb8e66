package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * XQuery satisfies clause of a some or every expression.
 * An instance of this class is returned by the parser
 * when parsing these clauses.
 * This class implements XTCxqueryExpression.
 */

public class XTCxquerySatisfiesExpr extends XTCxqueryDummyExpr implements XTCxqueryExpression {

    /**
     * Constructs a some/every satisfies clause.
     */

    public XTCxquerySatisfiesExpr() {
		expr = null;
	}
    
    /**
     * Constructs a some/every satisfies clause.
     *
	 * @param expr the expression to be checked
     */

    public XTCxquerySatisfiesExpr(XTCxqueryExpression expr) {
		// The parent link is set only for a non-null expression.
		if (expr != null) {
			expr.setParent(this);
		}
		this.expr = expr;
	}

	/**
	 * {@inheritDoc}
	 */

    public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator)
    	throws XTCexception {
    	
    	translatedToQgm = true;
    	// Like the return clause, this needs an enclosing operator.
    	if (housingOperator == null) {
    		throw new XTCexception("XTCxquerySatisfiesExpr [translatetoQgm] needs a housing operator");
    	}
    	// Unlike the return clause, no output expression is added. The inner result is returned
    	// unchanged.
    	return expr.translateToQgm(context, housingOperator);
    }
}
