package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * XQuery return clause.
 * An instance of this class is created by parsing.
 * Among the objects of this class,there are the return clauses of
 * FLWOR expressions.
 * This class implements XTCxqueryExpression.
 */

public class XTCxqueryReturnClause extends XTCxqueryDummyExpr implements XTCxqueryExpression {

    /**
     * Constructs a return clause.
     */

    public XTCxqueryReturnClause() {
		// Without an expression, translateToQgm cannot be used until expr is set.
		expr = null;
	}
    
    /**
     * Constructs a return clause.
     *
	 * @param expr the return clause
     */

    public XTCxqueryReturnClause(XTCxqueryExpression expr) {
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
    	// A return clause always writes into an enclosing operator, so a missing housing operator
    	// is an error.
    	if (housingOperator == null) {
    		throw new XTCexception("XTCxqueryReturnClause [translatetoQgm] needs a housing operator");
    	}
    	QgmOperator _expr = expr.translateToQgm(context, housingOperator);
    	// If the expression translated into the housing operator itself, it is not added again.
    	// Otherwise it becomes an output expression of that operator.
    	if (_expr != housingOperator) {
    		housingOperator.createAndGetProjectionSpecification().addOutputExpression(_expr);
    	}
    	// The housing operator is always returned, never the translated expression.
    	return housingOperator;
    }
}
