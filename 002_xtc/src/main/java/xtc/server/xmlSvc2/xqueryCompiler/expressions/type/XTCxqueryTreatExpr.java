/*
 * Holds a parsed treat expression: the operand and a sequence type node, each given this node as
 * parent when not null. Only toString does work here, printing both around the keywords.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;

/**
 * <p> Implementation of treatExpr: <code> castableExpr treat as SequenceType</code></p>
 *
 */
public class XTCxqueryTreatExpr extends XTCxqueryAbstractNonCoreExpression implements
		XTCxqueryExpression {

	private XTCxqueryExpression expr;

	private XTCxquerySequenceTypeExpr typeDecl;

	public XTCxqueryTreatExpr(XTCxqueryExpression castableExpr,
			XTCxquerySequenceTypeExpr sequenceType) {
		
		if(castableExpr != null){
			castableExpr.setParent(this);
		}
		this.expr 	 = castableExpr;
		
		if(sequenceType != null){
			sequenceType.setParent(this);
		}
		this.typeDecl = sequenceType;
	}

	/**
	 * Both fields must be non-null by now, since toString is called on each of them.
	 */
	public String toString() {
		return expr.toString() + " treat as " + typeDecl.toString();
	}
}
