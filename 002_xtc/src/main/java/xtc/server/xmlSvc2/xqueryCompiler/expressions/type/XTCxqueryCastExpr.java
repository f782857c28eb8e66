/*
 * Holds a parsed cast expression: operand, target type name as a plain string, and a trailing
 * question mark flag; the constructor makes itself the operand's parent, and toString rebuilds the
 * text.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * <p> Implementation of castExpr: <code> unaryExpr (cast as singleType)? ? </code></p>
 *
 */
public class XTCxqueryCastExpr extends XTCxqueryAbstractNonCoreExpression implements
		XTCxqueryExpression {
	
	private XTCxqueryExpression expression;
	
	private String typename;
	
	// Extra '?' after cast expression
	private boolean hasQMark;

	public XTCxqueryCastExpr(XTCxqueryExpression expr, String defType,
			boolean hasQuestionMark) {
		
		if(expr != null){
			expr.setParent(this);
		}
		
		this.expression  = expr;
		this.typename     = defType;
		this.hasQMark         = hasQuestionMark;
	}

	public String toString() {
		String str = expression.toString() + " cast as " + typename;

		// Operand x, type xs:integer and the flag set give x cast as xs:integer?.
		if (hasQMark) {
			str += "?";
		}
		return str;
	}
}
