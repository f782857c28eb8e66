package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.util.XTCxqueryXMLStringConverter;

/**
 * \class XTCxqueryAttributeValue
 * Class representing the value of an attribute in a direct constructor.
 * It consists of literals and expressions.
 *
 */
public class XTCxqueryAttributeValue extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {
   /**
    * Parts are kept in insertion order, which is also the order they are concatenated in and
    * normalized in.
    */
   private ArrayList<XTCxqueryExpression> attrValue;
   
   /**
    * Constructor method.
    */
   public XTCxqueryAttributeValue() {
      super();
      attrValue = new ArrayList<XTCxqueryExpression>();
   }
   

   /**
    * Method to add an expression as content to the obejct.
    * 
    * @param o - object that represents the content.
    * It can be an XTCxqueryExpression or a string.
    */
   public void addContent(Object o) {
      if (o instanceof String) {
         String value = (String) o;
         // Raw text is converted before being wrapped, so the list only ever holds expressions.
         String string = XTCxqueryXMLStringConverter.convert(value);
         StringLiteral str = new StringLiteral(string);
         attrValue.add(str);
      }
      else if (o instanceof XTCxqueryExpression) {
         XTCxqueryExpression expr = (XTCxqueryExpression) o;
         attrValue.add(expr);
      }
      else {
         // Content of any other type is only reported and dropped, and null input fails here on
         // toString.
         XTCdiagMgr.println("XTCxqueryAttributeValue [addContent] " +
               "could not recognize following content: " + o.toString());
      }
   }
   
   /**
    * Method to perform normalization on the content of the object.
    * @throws XTCexception 
    */
   @Override
   public XTCxqueryExpression normalize(XTCxqueryContext ctx) throws XTCexception {
      // Each part is normalized separately into one sequence expression, in the same order, and an
      // empty value gives an empty sequence.
      XTCxqueryExpr expr = new XTCxqueryExpr();
      for (XTCxqueryExpression e : attrValue) {
         XTCxqueryExpression n = e.normalize(ctx);
         expr.addExprSingle(n);
      }
      return expr;
   }
   
   /**
    * String method which returns the String representation of the object.
    * @return the String representation.
    */
   @Override
   public String toString() {
      String string = "";
      
      for (XTCxqueryExpression expr : attrValue) {
         // Parts are joined without separators, so adjacent literals and expressions run together.
         string += expr.toString();
      }
      
      return string;
   }
}
