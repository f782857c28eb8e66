/*
 * Represents an XQuery if-then-else node that holds a condition, a then branch and an else branch,
 * and makes this node the parent of each child whenever one is set. normalize rewrites the three
 * children in place and keeps this node. getStaticType caches a choice type built from the two
 * branch types. getChildren and replaceChild let the pattern rule engine walk and rewrite the
 * node, but both throw once the inherited translatedToQgm flag is set.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryChoiceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryIfExpr
  extends XTCxqueryAbstractExpression
  implements XTCxqueryExpression
{
  /**
   * The constructor accepts null for any child, but normalize, getStaticType and toString
   * dereference all three without a check, so a complete if/then/else is required before any of
   * them runs.
   */
  XTCxqueryExpression ifExpression;
  XTCxqueryExpression thenExpression;
  XTCxqueryExpression elseExpression;
  
  public XTCxqueryIfExpr(XTCxqueryExpression ifExpressionParm, XTCxqueryExpression thenExpressionParm, XTCxqueryExpression elseExpressionParm)
  {
    ifExpression = ifExpressionParm;
    if (ifExpression != null) {
      ifExpression.setParent(this);
    }
    thenExpression = thenExpressionParm;
    if (thenExpression != null) {
      thenExpression.setParent(this);
    }
    elseExpression = elseExpressionParm;
    if (elseExpression != null) {
      elseExpression.setParent(this);
    }
  }
  
  public XTCxqueryExpression getThenExpression()
  {
    return thenExpression;
  }
  
  public XTCxqueryExpression getElseExpression()
  {
    return elseExpression;
  }
  
  public XTCxqueryExpression getIfExpression()
  {
    return ifExpression;
  }
  
  public XTCxqueryExpression normalize(XTCxqueryContext context)
    throws XTCexception
  {
    // normalize may return a different node than it was called on, so the parent link is set again
    // on the returned expression.
    ifExpression = ifExpression.normalize(context);
    ifExpression.setParent(this);
    thenExpression = thenExpression.normalize(context);
    thenExpression.setParent(this);
    elseExpression = elseExpression.normalize(context);
    elseExpression.setParent(this);
    return this;
  }
  
  public XTCxqueryType getStaticType(XTCxqueryContext context)
    throws XTCexception
  {
    if (staticType != null) {
      return staticType;
    }
    // The condition is typed only so that its own type is computed; the result type depends on the
    // two branches alone.
    ifExpression.getStaticType(context);
    XTCxqueryType[] options = new XTCxqueryType[2];
    options[0] = thenExpression.getStaticType(context);
    options[1] = elseExpression.getStaticType(context);
    
    // The cached type is returned by later calls even if a child is replaced afterwards.
    staticType = new XTCxqueryChoiceType(options);
    return staticType;
  }
  
  public String toString()
  {
    return "if (" + ifExpression.toString() + ")\n  then\n    " + thenExpression
      .toString() + "\n  else\n   " + elseExpression.toString();
  }
  
  public ArrayList<Matchable> getChildren()
    throws XTCexception
  {
    if (translatedToQgm) {
      throw new XTCexception(
        getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
    }
    // Children are listed in the order condition, then, else, and null slots are skipped, so a
    // child's index is not fixed.
    ArrayList<Matchable> children = new ArrayList();
    if (ifExpression != null) {
      children.add(ifExpression);
    }
    if (thenExpression != null) {
      children.add(thenExpression);
    }
    if (elseExpression != null) {
      children.add(elseExpression);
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
    if (originalChild != null)
    {
      // newChild is re-parented before matching, even when originalChild equals none of the three
      // slots; if one object fills several slots, only the first match (condition, then then, then
      // else) is replaced.
      newChild.setParent(this);
      if (originalChild.equals(ifExpression)) {
        ifExpression = ((XTCxqueryExpression)newChild);
      } else if (originalChild.equals(thenExpression)) {
        thenExpression = ((XTCxqueryExpression)newChild);
      } else if (originalChild.equals(elseExpression)) {
        elseExpression = ((XTCxqueryExpression)newChild);
      }
    }
  }
}
