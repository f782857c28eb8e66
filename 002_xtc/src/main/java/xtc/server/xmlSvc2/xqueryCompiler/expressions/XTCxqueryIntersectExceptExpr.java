/*
 * Represents a chain of intersect and except operations over the operands kept by the
 * binary-expression base, with one operator code per adjacent pair of operands. translateToQgm
 * turns the chain into nested QgmSetOp operators that are evaluated left to right, or wraps that
 * result in a LET tuple variable when a parent operator is given. clone copies the QGM-side
 * operands and the operator codes, while toString and toXmlString print the AST and QGM forms.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryIntersectExceptExpr
  extends XTCxqueryBinaryExpr
  implements XTCxqueryExpression
{
  /**
   * Codes stored in operators; getSetMode, toString and the two-operand constructor treat any code
   * other than 0 as except.
   */
  public static final int INTERSECT_OPERATOR = 0;
  public static final int EXCEPT_OPERATOR = 1;
  /**
   * Entry i sits between operands i and i+1, so the list is expected to hold one fewer element
   * than the operands.
   */
  private ArrayList<Integer> operators;
  
  public XTCxqueryIntersectExceptExpr()
  {
    // operatorName starts as "intersect"; only the two-operand constructor derives it from the
    // operator code.
    super("intersect");
    operators = new ArrayList();
  }
  
  public XTCxqueryIntersectExceptExpr(String operatorName, ArrayList<Integer> operators, ArrayList<QgmOperator> qgmOperands)
  {
    super(operatorName, qgmOperands);
    this.operators = operators;
  }
  
  @SuppressWarnings("unchecked")
  public Matchable clone(CloningContext context, boolean replicateParent)
    throws XTCexception
  {
    // Each QGM operand is cloned into a new list; the operator list is copied shallowly, which is
    // enough because Integer values are immutable.
    ArrayList<QgmOperator> operandList = new ArrayList(qgmOperands.size());
    for (QgmOperator operand : qgmOperands) {
      operandList.add((QgmOperator)operand.clone(context, replicateParent));
    }
    return new XTCxqueryIntersectExceptExpr(
      operatorName, (ArrayList<Integer>)operators.clone(), operandList);
  }
  
  public void addOperator(int operator)
  {
    operators.add(Integer.valueOf(operator));
  }
  
  /**
   * Builds a two-operand expression with one operator and makes this node the parent of both
   * operands.
   */
  public XTCxqueryIntersectExceptExpr(XTCxqueryExpression expr1, XTCxqueryExpression expr2, int operator)
  {
    this();
    operands.add(expr1);
    operands.add(expr2);
    operators.add(Integer.valueOf(operator));
    operatorName = (operator == INTERSECT_OPERATOR ? "intersect" : "except");
    expr1.setParent(this);
    expr2.setParent(this);
  }
  
  public XTCxqueryType getStaticType(XTCxqueryContext context)
    throws XTCexception
  {
    for (XTCxqueryExpression operand : operands) {
      operand.getStaticType(context);
    }
    // The result type is not cached and is a fixed sequence type built afresh on each call; the
    // operands are typed only so that their own types get computed.
    return new XTCxquerySequenceType(new XTCxqueryItemType(52), 3);
  }
  
  public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator parentOperator)
    throws XTCexception
  {
    translatedToQgm = true;
    if (parentOperator == null)
    {
      qgmOperands = new ArrayList(operands.size());
      QgmOperator operand = null;
      
      // Each operator picks the set mode of its own step. A mixed chain such as
      // "a intersect b except c" is translated left to right as nested set operations.
      QgmSetOp setOp = new QgmSetOp(context, getSetMode(0));
      // Example with operands a, b, c and operators [intersect, except]: a and b attach to an
      // INTERSECTION op; at i=2 a DIFFERENCE op is created, the first op is bound into it as a LET
      // variable, and c attaches to it, giving (a intersect b) except c.
      int i = 0;
      for (XTCxqueryExpression expr : operands)
      {
        if (i >= 2)
        {
          // The operator between operand i-1 and i picks the mode of the new outer step.
          QgmSetOp chained = new QgmSetOp(context, getSetMode(i - 1));
          chained.addTupleVar(new QgmTupleVariable(
            context.getTupVarId(), "fs:dot", chained, setOp, QgmTupleVariable.Quantifier.LET));
          setOp = chained;
        }
        i++;
        operand = expr.translateToQgm(context, null);
        // An operand whose translation returns the current set operator itself is not attached, so
        // the operator never binds itself as its own input.
        if (operand != setOp)
        {
          QgmTupleVariable tv = new QgmTupleVariable(
            context.getTupVarId(), "fs:dot", setOp, operand, QgmTupleVariable.Quantifier.LET);
          setOp.addTupleVar(tv);
        }
      }
      return setOp;
    }
    // With a parent, the chain is first built on its own and then bound into the parent as a LET
    // variable; the caller gets a reference to that variable instead of the operator.
    QgmOperator enclosedOperator = translateToQgm(context, null);
    QgmTupleVariable tv = new QgmTupleVariable(context
      .getTupVarId(), "fs:dot", parentOperator, enclosedOperator, QgmTupleVariable.Quantifier.LET);
    parentOperator.addTupleVar(tv);
    return new QgmTupleVariableRef(tv);
  }
  
  public String toString()
  {
    String output = "(";
    // At least one operand is required, since the last operand is read after the loop; operator i
    // is printed between operands i and i+1.
    for (int i = 0; i < operands.size() - 1; i++)
    {
      String operatorName = operators.get(i).intValue() == INTERSECT_OPERATOR ? 
        "intersect" : "except";
      output = output + operands.get(i).toString() + " " + operatorName + " ";
    }
    output = output + operands.get(operands.size() - 1).toString() + ")";
    return output;
  }
  
  public String toXmlString(String indent)
  {
    // Only the first operator names the element, so a mixed chain is labelled by its first step;
    // the body prints the QGM operands, not the AST operands.
    String operatorName = operators.get(0).intValue() == INTERSECT_OPERATOR ? 
      "intersect" : "except";
    
    String output = indent + "<" + operatorName + ">\n";
    output = output + indent + "  <operands>\n";
    for (QgmOperator operand : qgmOperands) {
      output = output + operand.toXmlString(indent + "    ") + "\n";
    }
    output = output + indent + "  </operands>\n";
    output = output + indent + "</" + operatorName + ">";
    
    return output;
  }
  
  protected String getAcronym()
  {
    return "I";
  }
  
  /**
   * Maps the operator code at index to the set mode: 0 gives INTERSECTION, any other value
   * DIFFERENCE.
   */
  private QgmSetOp.SetMode getSetMode(int index)
  {
    return (operators.get(index).intValue() == INTERSECT_OPERATOR ? 
      QgmSetOp.SetMode.INTERSECTION : QgmSetOp.SetMode.DIFFERENCE);
  }
}
