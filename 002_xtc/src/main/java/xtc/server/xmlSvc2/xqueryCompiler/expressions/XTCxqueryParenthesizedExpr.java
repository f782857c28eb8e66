/*
 * Represents an expression in parentheses, or the empty parentheses "()" when no inner expression
 * is held. Normalization, static typing and QGM translation all pass through to the inner
 * expression, so the parentheses leave no QGM operator of their own. With no inner expression, the
 * static type is a default-built sequence type and translation uses an empty XTCxqueryExpr in its
 * place. getChildren and replaceChild expose the one child until the node is translated.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryParenthesizedExpr
  extends XTCxqueryAbstractExpression
  implements XTCxqueryExpression
{
  /**
   * Null stands for "()"; every method checks for it.
   */
  XTCxqueryExpression expr = null;
  
  public XTCxqueryParenthesizedExpr() {}
  
  public XTCxqueryParenthesizedExpr(XTCxqueryExpression exprParm)
  {
    if (exprParm != null) {
      exprParm.setParent(this);
    }
    expr = exprParm;
  }
  
  public XTCxqueryExpression normalize(XTCxqueryContext context)
    throws XTCexception
  {
    if (expr != null)
    {
      // normalize may return a different node, so this node is set again as its parent.
      expr = expr.normalize(context);
      expr.setParent(this);
    }
    return this;
  }
  
  public XTCxqueryType getStaticType(XTCxqueryContext context)
    throws XTCexception
  {
    if (staticType != null) {
      return staticType;
    }
    if (expr == null)
    {
      staticType = new XTCxquerySequenceType();
      return staticType;
    }
    // The inner expression's type object is adopted and cached, so later changes to the child do
    // not change it.
    staticType = expr.getStaticType(context);
    return staticType;
  }
  
  public String toString()
  {
    if (expr != null) {
      return "(" + expr.toString() + ")";
    }
    return "()";
  }
  
  public ArrayList<Matchable> getChildren()
    throws XTCexception
  {
    if (translatedToQgm) {
      throw new XTCexception(
        getClass().getSimpleName() + " [getChildren] may not be called on a parenthesized expression after QGM translation.");
    }
    ArrayList<Matchable> children = new ArrayList();
    if (expr != null) {
      children.add(expr);
    }
    return children;
  }
  
  public void replaceChild(Matchable originalChild, Matchable newChild)
    throws XTCexception
  {
    if (translatedToQgm) {
      throw new XTCexception(
        getClass().getSimpleName() + " [replaceChild] may not be called on a for clause after QGM translation.");
    }
    if (originalChild != null) {
      if (originalChild.equals(expr))
      {
        // Unlike the if expression, newChild is re-parented only when originalChild actually
        // matches the held expression.
        newChild.setParent(this);
        expr = ((XTCxqueryExpression)newChild);
      }
    }
  }
  
  public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator parentOperator)
    throws XTCexception
  {
    translatedToQgm = true;
    if (expr == null) {
      // An empty parenthesized expression is translated as a freshly built XTCxqueryExpr with the
      // same parent operator.
      return new XTCxqueryExpr().translateToQgm(context, parentOperator);
    }
    return expr.translateToQgm(context, parentOperator);
  }
}
