package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * \class XTCxqueryCompCommentConstructor
 * Class representing a computed comment constructor.
 */
public class XTCxqueryCompCommentConstructor extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

   /**
    * May be null, which prints as an empty comment.
    */
   private XTCxqueryExpression expr;
   
   /**
    * Constructor method
    * 
    * @param expr    expression representing the content.
    */
   public XTCxqueryCompCommentConstructor(XTCxqueryExpression expr) {
      if(expr!=null) expr.setParent(this);
      this.expr = expr;
   }
   
   /**
    * String method for debugging and return of the String
    * representation.
    * 
    * @return String representation of the object.
    */
   @Override
   public String toString() {
      if (expr == null) {
         return "comment {}\n";
      }
      return "comment" + "{" + expr.toString() + "}\n";
   }
}
