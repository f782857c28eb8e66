/*
 * Holds a parsed castable expression: operand, target type name as a plain string, and a trailing
 * question mark flag; the constructor sets itself as a non-null operand's parent, and toString
 * rebuilds the text.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * <p> Implementation of castableExpr: <code> castExpr castable as singleType? </code></p>
 *
 */
public class XTCxqueryCastableExpr extends XTCxqueryAbstractNonCoreExpression implements
		XTCxqueryExpression {
	
	private XTCxqueryExpression expression;
	
	private String typename;
	
	// Extra '?' after cast expression
	private boolean hasQMark;

	public XTCxqueryCastableExpr(XTCxqueryExpression expression, 
		String typename, boolean hasQMark) {
		
		if(expression != null){
			expression.setParent(this);
		}
		this.expression  = expression;
		this.typename     = typename;
		this.hasQMark         = hasQMark;
	}

	public String toString() {
		String str = expression.toString() + " castable as " + typename;

		// Operand x, type xs:date and the flag set give x castable as xs:date?.
		if (hasQMark) {
			str += "?";
		}
		return str;
	}
}
