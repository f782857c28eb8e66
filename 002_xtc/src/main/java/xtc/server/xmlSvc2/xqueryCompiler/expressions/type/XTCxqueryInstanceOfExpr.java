/*
 * Holds a parsed instance of test: the tested expression and a sequence type node, each given this
 * node as parent when not null. Only toString does work here, printing both parts around the
 * keywords.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;

/**
 * <p> Implementation of instanceOfExpr: <code> treatExpr instance of SequenceType</code></p>
 *
 */
public class XTCxqueryInstanceOfExpr extends XTCxqueryAbstractNonCoreExpression
		implements XTCxqueryExpression {

	private XTCxqueryExpression expr;

	private XTCxquerySequenceTypeExpr typeDecl;

	public XTCxqueryInstanceOfExpr(XTCxqueryExpression treatExpr,
			XTCxquerySequenceTypeExpr sequenceType) {
		
		if(treatExpr != null){
			treatExpr.setParent(this);
		}
		this.expr   	 = treatExpr;
		
		if(sequenceType != null){
			sequenceType.setParent(this);
		}
		this.typeDecl = sequenceType;
	}
	
	/**
	 * Both fields must be non-null by now, since toString is called on each.
	 */
	public String toString() {
		return expr.toString() + " instance of " + typeDecl.toString();
	}
}
