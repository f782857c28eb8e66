package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;

public abstract class XTCxqueryBinaryExpr extends XTCxqueryAbstractExpression implements XTCxqueryExpression
{
  /**
   * Pre-QGM operands in source order; only the first two constructors create this list.
   */
  protected ArrayList<XTCxqueryExpression> operands;
  /**
   * QGM operands in the same order as the pre-QGM ones they come from; set by the third
   * constructor or created by translateToQgm when still null.
   */
  protected ArrayList<QgmOperator> qgmOperands;
  protected String operatorName;
  
  protected XTCxqueryBinaryExpr()
  {
    operands = new ArrayList<XTCxqueryExpression>();
  }
  
  protected XTCxqueryBinaryExpr(String operatorName)
  {
    operands = new ArrayList<XTCxqueryExpression>();
    this.operatorName = operatorName;
  }
    
  /**
   * Builds an already translated expression: the given list is kept as is, not copied, and each
   * operand is reparented to this.
   */
  protected XTCxqueryBinaryExpr(String operatorName, ArrayList<QgmOperator> qgmOperands)
  {
    this.translatedToQgm = true;
    this.qgmOperands = qgmOperands;
    for(QgmOperator qgmOperand: qgmOperands)
    {
      qgmOperand.setParent(this);
    }
    this.operatorName = operatorName;
  }
  
  public void addOperand(XTCxqueryExpression operand)
  {
    operands.add(operand);
    operand.setParent(this);
  }

  public void addQgmOperand(QgmOperator operand)
  {
    qgmOperands.add(operand);
    operand.setParent(this);
  }

  
  public ArrayList<QgmOperator> getOperands()
  {
    return qgmOperands;
  }
  
  /**
   * normalize may return a different object, so each result is reparented and stored back at the
   * same index, keeping operand order.
   */
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception
  {

    for(int i = 0; i < operands.size(); i++)
    {    
      XTCxqueryExpression normalizedOperand = operands.get(i).normalize(context);
      normalizedOperand.setParent(this);
      operands.set(i, normalizedOperand);
    }
    return this;
  }
  

  /**
   * <p>{@inheritDoc}
   * <p>This method throws no exceptions
   */
  public ArrayList<Matchable> getChildren() throws XTCexception
  {
    // A fresh list is returned, so callers can change it without changing the operands.
    ArrayList<Matchable> children = new ArrayList<Matchable>();
    
    if(!translatedToQgm)
    {
      for(XTCxqueryExpression expr : operands)
      {
        children.add(expr);
      }
      return children;
    }
    else 
    {
      for(Matchable operand : qgmOperands)
      {
        children.add(operand);
      }
      return children;      
    }

  }
  
  /**
   * Puts the operator name between each pair, e.g. operands a, b, c with name "and" give "a and b
   * and c"; an empty list makes the final get throw IndexOutOfBoundsException.
   */
  public String toString()
  {
    if(!translatedToQgm)
    {
      String result = "";
      for(int i = 0; i < operands.size()-1; i++)
      {
        result += operands.get(i).toString() + " " + operatorName + " ";
      }
      result += operands.get(operands.size()-1).toString();
      return result;
    }
    else
    {
      String result = "";
      for(int i = 0; i < qgmOperands.size()-1; i++)
      {
        result += qgmOperands.get(i).toString() + " " + operatorName + " ";
      }
      result += qgmOperands.get(qgmOperands.size()-1).toString();
      return result;
    }
    
  }
  
  
  /**
   * <p>{@inheritDoc}
   * <p>This method throws no exceptions
   */
  public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception
  {
    if(!translatedToQgm)
    {
      // indexOf compares with equals, so the first equal operand is replaced; if none matches, a
      // warning is printed and nothing changes.
      int oldChildIndex = operands.indexOf(oldChild);
      if((oldChildIndex >= 0) && (oldChildIndex < operands.size()))
      {
        operands.set(oldChildIndex, (XTCxqueryExpression)newChild);
        newChild.setParent(this);
      }
      else
      {
        System.out.println("Warning object to replace not found");
      }
    }
    else
    {
      int oldChildIndex = qgmOperands.indexOf(oldChild);
      if((oldChildIndex >= 0) && (oldChildIndex < qgmOperands.size()))
      {
        qgmOperands.set(oldChildIndex, (QgmOperator)newChild);
        newChild.setParent(this);
      }
      else
      {
        System.out.println("Warning object to replace not found");
      }
    }
  }
  
  
  public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator parent) throws xtc.server.XTCexception
  {
    // With no enclosing operator, a new select operator hosts the operands, this expression
    // becomes its output expression, and the select is returned instead of this.
    boolean createdLocalQgmSelectOp = false;
    if(parent == null)
    {
      parent = new QgmSelectOp(context);
      createdLocalQgmSelectOp = true;
    }
    
    translatedToQgm = true;
    // Translated operands are appended, so entries already in an existing list stay in front of
    // them.
    if(qgmOperands == null)
    {
      qgmOperands = new ArrayList<QgmOperator>(operands.size());
    }
    
    for(int i = 0; i < operands.size(); i++)
    {
      // All operands are translated against the same parent, so they share one select operator.
      QgmOperator qgmOperand = operands.get(i).translateToQgm(context, parent);
      qgmOperand.setParent(this);
      qgmOperands.add(qgmOperand);
    }
    
    if(createdLocalQgmSelectOp)
    {
      parent.createAndGetProjectionSpecification().addOutputExpression(this);
      return parent;
    }
    else
    {
      return this;
    }
  }

  
  /**
   * <p>{@inheritDoc}
   * <p>This method throws no exceptions
   */
  public String toXmlString(String indent)
  {
    String result = indent + "<" +operatorName + ">\n";
    result += indent + "  " + "<operands>\n";
    
    
    for(QgmOperator operand : qgmOperands)
    {
      result += operand.toXmlString(indent + "    ")+"\n";
    }
    result += indent + "  " + "</operands>\n";
    result += indent + "</" + operatorName + ">";
    return result;
  }
  
  public StringBuilder getSignature() throws xtc.server.XTCexception
  {
    // The signature is built once and cached: the acronym followed by each operand's signature in
    // order, with no separators.
    if(signature != null)
    {
      return signature;
    }
    
    signature = new StringBuilder();
    signature.append(getAcronym());

    for(QgmOperator qgmOp: qgmOperands)
    {
      signature.append(qgmOp.getSignature());
    }
    return signature;
  }
  
  protected abstract String getAcronym();
      
  
  public String toDotString(String prefix, DotTranslationContext context)
  {
    // Nothing is drawn before QGM translation.
    if(!translatedToQgm)
    {
      return "";
    }
    
    String result = "";
    // When handling operand expressions, we must track the order in which the
    // expressions came in, and put links to the expressions in order
    // predicate children
    ArrayList<String> links = new ArrayList<String>(qgmOperands.size());
    
    for(QgmOperator operand: qgmOperands)    
    {
      result += operand.toDotString(prefix, context) + "\n";
      links.add(context.getCurrentRootId());
    }
    
    // do predicate children generation
    
    result += prefix + "{\n" + prefix + "  rank=same;\n";
    // Listing the operand roots in one rank=same group asks Graphviz to draw them on one level.
    for(String link: links)
    {
      result +=  prefix + "  " + link + ";\n";
    }
    result += prefix + "}\n";

    
    String operatorId = context.getNewNodeId();    
    result += prefix  + operatorId + " [label=\"" + operatorName + "\"];\n";

    for(String link: links)
    {
      context.addEdge(operatorId + " -> " + link);    
    }
    // The operator node, with edges to every operand root in order, becomes the current root so
    // the caller can link to it.
    context.setCurrentRootId(operatorId);
    
    return result;
  }
  
  public ArrayList<QgmOperator> getQgmOperands()
  {
    return qgmOperands;
  }
  
}
