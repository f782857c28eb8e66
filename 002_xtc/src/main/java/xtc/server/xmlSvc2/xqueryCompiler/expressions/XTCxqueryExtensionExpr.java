package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

/**
 * This is Extension expression class according to grammar
 *  [88] ExtensionExpr ::= Pragma+ "{" Expr? "}"
 *
 */
public class XTCxqueryExtensionExpr extends XTCxqueryAbstractNonCoreExpression 
                                    implements XTCxqueryExpression{
	/**
	 * Pragmas in the extension expression
	 */
	private ArrayList<String> pragmas;

	/**
	 * expression in the extension expression
	 */
	private XTCxqueryExpression expression = null;
	
	public XTCxqueryExtensionExpr(){
		this.pragmas = new ArrayList<String>();
	}
	
	/**
	 * Add pragma in the ArrayList
	 */
	public void addPragma(String str){
		this.pragmas.add(str);
	}
	
	/**
	 * Set expression for the Extension expression
	 */
	public void setExpression(XTCxqueryExpression expression){
        // The expression is optional in the grammar, so null is allowed and just leaves the braces
        // empty.
        if (expression != null) {
            expression.setParent(this);
        }
		this.expression = expression;
	}
	
	/**
	 * implement the toString method
	 * @return String
	 */
	public String toString(){
		String ret = "";
		
		for(String str : this.pragmas){
			ret += str + " ";
		}

		ret += "{"; 
         
		// the expression is optional
		if (this.expression != null) {
			ret += this.expression.toString();
		}
		
		ret += "}";		

		return ret;
	}
}
