package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;

/**
 * XQuery unary expression.
 * An instance of this class is returned as a result
 * of parsing expressions starting with + or -.
 * The normalized form
 * of this expression is an XTCxqueryArithOp one
 * that has been translated by replacing + and - operations
 * by respectively additions or subtractions of 0
 * and the expression operand.
 * This class implements XTCxqueryExpression.
 */

public class XTCxqueryUnaryExpr extends XTCxqueryAbstractNonCoreExpression
	implements XTCxqueryExpression {

    /**
     * As toString reads it, 0 is addition and 1 is subtraction.
     */
    private int operation;
	private XTCxqueryExpression expr;

    /**
     * Constructs a unary expression.
     *
     * @param operation the operation
	 * @param expr the operand
     */

    public XTCxqueryUnaryExpr(int operation,
			XTCxqueryExpression expr) {
		this.operation = operation;
		if (expr != null) {
			expr.setParent(this);
		}
		this.expr = expr;
	}

    /**
     * {@inheritDoc}
     */

	public XTCxqueryExpression normalize(XTCxqueryContext ctx)
			throws XTCexception {

		// The unary node does not survive normalization. -x becomes 0 - x and +x becomes 0 + x, so
		// -5 becomes 0 - 5 = -5. The operand is normalized first.
		XTCxqueryArithOp aop = new XTCxqueryArithOp();
		aop.addOperator(operation);
		aop.addOperand(new IntegerLiteral(0));
		aop.addOperand(expr.normalize(ctx));
		return aop;
    }

    /**
     * {@inheritDoc}
     */

	public String toString() {
		// 1 is subtraction, 0 is addition
		if (operation == XTCxqueryArithOp.MINUS_OPERATION) {
        	return "-" +  expr.toString() + "";
		} else if (operation == XTCxqueryArithOp.PLUS_OPERATION) {
        	return "+" +  expr.toString() + "";
		} else {
			// Any other operation code prints as an empty string.
			return "";
		}
    }
}
