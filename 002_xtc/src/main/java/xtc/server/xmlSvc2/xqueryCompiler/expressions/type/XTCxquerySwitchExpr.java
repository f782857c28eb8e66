/*
 * Wraps a typeswitch operand in its own node, kept in the inherited expr field.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * <p> Implementation of switchExpr: <code> expr </code> </p>
 *
 */
public class XTCxquerySwitchExpr extends XTCxqueryDummyExpr implements XTCxqueryExpression {

   public XTCxquerySwitchExpr(){
      this.expr = null;
   }
   
   /**
    * A non-null operand gets this node as parent before it is stored; null is stored as is.
    */
   public XTCxquerySwitchExpr(XTCxqueryExpression expr){
	   if(expr != null){
		   expr.setParent(this);
	   }
	   this.expr = expr;
   }

   public XTCxqueryExpression getExpression() {
      return expr;
   }
}
