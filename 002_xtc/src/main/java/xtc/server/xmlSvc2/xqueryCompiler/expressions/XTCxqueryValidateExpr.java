package xtc.server.xmlSvc2.xqueryCompiler.expressions;

/**
 * XQuery validate expression.
 * An instance of this class is returned as the result of
 * parsing validate expressions.
 * This class implements XTCxqueryExpression.
 */

public class XTCxqueryValidateExpr extends XTCxqueryAbstractExpression
	implements XTCxqueryExpression {

    private String mode;
	private XTCxqueryExpression expression;

    /**
     * Constructs a validate expression.
     *
	 * @param expression the expression to be validated
     * @param mode the mode of validation
     */

    public XTCxqueryValidateExpr(XTCxqueryExpression expression,
    		String mode) {
		// A null expression leaves no parent link, and toString then cannot print it.
		if (expression != null) {
			expression.setParent(this);
		}
		this.expression = expression;
		this.mode = mode;
	}

    /**
     * {@inheritDoc}
     */

	public String toString() {
		// A null mode means none was given, and it is left out of the printed form.
		if (mode !=null) {
        	return "validate "+mode+" {" + expression.toString() + "}";
		} else {
			return "validate {" + expression.toString() + "}";
		}
    }
}
