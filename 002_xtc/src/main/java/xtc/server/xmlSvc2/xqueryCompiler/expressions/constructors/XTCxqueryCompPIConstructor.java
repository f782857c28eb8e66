package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * --------------------------------------------------------------
 * Implements a computed processinginstruction constructor.
 * Creates a processing-instruction node at run time. The
 * processing-instruction node is given the name specified by
 * a qname.
 * 
 * --------------------------------------------------------------
 */

public class XTCxqueryCompPIConstructor extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {

	// one could also make a class CompElemConstructor1 and CompElemConstructor2
	private String qname;
	/**
	 * Holds the content expression when qname is set, otherwise one of two expressions; expr2 is
	 * null in the qname form.
	 */
	private XTCxqueryExpression expr1;
	private XTCxqueryExpression expr2;
	
	//constructor for case qname 
	public XTCxqueryCompPIConstructor(String qname, XTCxqueryExpression expr1) {
		this.qname = qname;
		if(expr1 != null) {
			expr1.setParent(this);
		}
		this.expr1 = expr1;
		this.expr2 = null;
	}
	
	//constructor for case expression, expression
	public XTCxqueryCompPIConstructor(XTCxqueryExpression expr1, XTCxqueryExpression expr2) {
		this.qname = null;
		if(expr1 != null) {
			expr1.setParent(this);
		}
		this.expr1 = expr1;
		if(expr2 != null) {
			expr2.setParent(this);
		}
		this.expr2 = expr2;
	}
	
	@Override
	public String toString() {
		String result = "processing-instruction ";
		if(this.expr1 == null && this.expr2 == null) {
			result += this.qname + " {}";
		} else if(this.expr2 == null) {
			result += this.qname + " {" + this.expr1.toString() + "}";
		} else {
			// In the two-expression form expr2 is printed before expr1.
			result += " {" + this.expr2.toString() + "}";
			result += " {" + this.expr1.toString() + "}";
		}
		return result + "\n";
	}
		
}
