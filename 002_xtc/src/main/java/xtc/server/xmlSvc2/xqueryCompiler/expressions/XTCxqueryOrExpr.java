/*
 * Represents a logical or over any number of operands. Static typing runs over the AST operands
 * and caches a fixed item type. Evaluation runs over the QGM operands, each cast to a
 * PalExpression, and stops at the first one that is true.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryOrExpr
  extends XTCxqueryBinaryExpr
  implements XTCxqueryExpression
{
  public XTCxqueryOrExpr()
  {
    super("or");
  }
  
  public XTCxqueryOrExpr(ArrayList<QgmOperator> qgmOperands)
  {
    super("or", qgmOperands);
  }
  
  public Matchable clone(CloningContext context, boolean replicateParent)
    throws XTCexception
  {
    // Only the QGM-side operands are cloned; the operator name is always "or".
    ArrayList<QgmOperator> operandList = new ArrayList(qgmOperands.size());
    for (QgmOperator operand : qgmOperands) {
      operandList.add((QgmOperator)operand.clone(context, replicateParent));
    }
    return new XTCxqueryOrExpr(operandList);
  }
  
  public XTCxqueryType getStaticType(XTCxqueryContext context)
    throws XTCexception
  {
    if (staticType != null) {
      return staticType;
    }
    // Operands are typed only so that their own types get computed; the result type does not
    // depend on them.
    for (XTCxqueryExpression operand : operands) {
      operand.getStaticType(context);
    }
    staticType = new XTCxqueryItemType(12);
    return staticType;
  }
  
  public boolean isBooleanExpression()
  {
    return true;
  }
  
  public PalItem evaluate(XTCxqueryContext context, PalTuple tuple)
    throws XTCexception
  {
    PalExpression operand = null;
    // Operands are evaluated in list order; the first true value returns true without evaluating
    // the rest, and an empty list yields false. Each QGM operand must be a PalExpression,
    // otherwise the cast throws ClassCastException.
    for (QgmOperator qgmOperand : qgmOperands)
    {
      operand = (PalExpression)qgmOperand;
      PalItem value = operand.evaluate(context, tuple);
      if (value.booleanValue()) {
        return new PalBoolean(true);
      }
    }
    return new PalBoolean(false);
  }
  
  protected String getAcronym()
  {
    return "Q";
  }
}
