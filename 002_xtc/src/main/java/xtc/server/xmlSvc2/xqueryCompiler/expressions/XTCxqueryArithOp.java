package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * <p>Arithmetic operations are represented by a list of operands and a list of
 * operators. Operators are represented by an integer constant. By convention,
 * the n-th operator shall be placed between the n-th and (n+1)-th operand.
 * There are two separate collections for operands, one for pre-QGM
 * transformations and one for QGM.
 *
 * <p>Arithmetic operations are implemented by calls to fn:data, which atomizes
 * the expression. This ensures that the operands are always PalAtomicValues.
 */
public class XTCxqueryArithOp
    extends XTCxqueryBinaryExpr
    implements XTCxqueryExpression
{
  // The xquery defined operand types
  public static final int PLUS_OPERATION  = 0;
  public static final int MINUS_OPERATION = 1;
  public static final int STAR_OPERATION  = 2;
  public static final int DIV_OPERATION   = 3;
  public static final int IDIV_OPERATION  = 4;
  public static final int MOD_OPERATION   = 5;
  
  
  private ArrayList<Integer> operators;
  
  /**
  * Constructor for preQGM arithmetic operators. The operands are not specified
  * when construction the operator, but added afterwards using the method
  * addOperand.
  * 
  */
  public XTCxqueryArithOp()
  {
    super();
    operators = new ArrayList<Integer>();
  }

  /**
  * Constructor for post-QGM arithmetic operators. Unlike preQGM arithmetic 
  * operators, post-QGM arithmetic operators do not allow operands to be
  * incrementally added, they must be specified at the time of construction.
  * 
  * @param operators specifies the operators, where the n-th operator is placed
  *        between the operand at position (n-1) and the operand at position n.
  * @param operands a list of QgmOperators that represent the operands of this
  *        arithmetic expression.
  */
  public XTCxqueryArithOp(ArrayList<Integer> operators, ArrayList<QgmOperator> operands)
  {
    // The empty operator name matters only to inherited code; this class overrides toString,
    // toXmlString and getSignature so the name is never printed from here.
    super("", operands);
    this.operators = operators;
  }
  
  
  @Override
  public Matchable clone(CloningContext cloningContext, boolean useCloningContext) throws xtc.server.XTCexception
  {
    // The operator list is copied so that the clone and this expression can be changed
    // independently; Integer elements are immutable, so sharing them is harmless.
    ArrayList<Integer> ops = (ArrayList<Integer>) operators.clone();
    ArrayList<QgmOperator> operandClones = new ArrayList<QgmOperator>(qgmOperands.size());
    
    for(QgmOperator operand: qgmOperands)
    {
      // Each operand is cloned with the same cloning context so that references shared across the
      // cloned tree stay consistent.
      operandClones.add((QgmOperator)operand.clone(cloningContext, useCloningContext));
    }
    return new XTCxqueryArithOp(ops, operandClones);
  }

  
  
  /**
   * <p>Adds an arithmetic operator to the list. The operators parameter of this
   * method must be one of the defined XTCxqueryArithOp operator types, ie
   * PLUS_OPERATION, MINUS_OPERATION, STAR_OPERATION, DIV_OPERATION,
   * IDIV_OPERATION, MOD_OPERATION.
   * <p>XTCxqueryArithOp expects the operators to be added in order, and assumes
   * that the n-th operator is placed between the n-th and (n+1)-th operand. 
   * 
   * @param operator an integer constant representing an Xquery arithmetic 
   *        operator: PLUS_OPERATION, MINUS_OPERATION, STAR_OPERATION,
   *        DIV_OPERATION, IDIV_OPERATION, or MOD_OPERATIOn.
   */
  public void addOperator(int operator)
  {
    operators.add(new Integer(operator));
  }

  /**
   * <p>Normalization for XTCxqueryArithOp atomizes the expression by placing a 
   * call to fn:data around every operand. Note that fn:data does not remove the
   * operand if it is already atomic.
   * 
   * @param context A {@link xtc.server.xmlSvc2.XTCxqueryContext} object that 
   *        provides contextual information to the normalize operation.
   * @return This expression, with all operands present
   */
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception
  {
    // Each operand is normalized and then wrapped in fn:data, so after this call every pre-QGM
    // operand is an fn:data call; calling normalize twice wraps each operand twice.
    ArrayList<XTCxqueryExpression> operandsClone = new ArrayList<XTCxqueryExpression>(operands.size());
    
    for(XTCxqueryExpression operand: operands)
    {
      XTCxqueryFunctionCall fn_data = new XTCxqueryFunctionCall("fn:data");
      fn_data.addArgument(operand.normalize(context));
      // The wrapper, not the inner operand, becomes this node's child, so its parent link must
      // point here.
      fn_data.setParent(this);
      operandsClone.add(fn_data);
    }
    
    
    operands = operandsClone;
    return this;
  }

  /**
   * getStaticType returns an XTCxqueryType object encapsulating the static type
   * of the result of evaluating this arithmetic expression. Division by an 
   * integer quotient yields a double.
   * 
   * @return an XTCxqueryType object encapsulating the static type of the result of
   *         evaluating this arithmetic expression
   */
  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception
  {
    // The type is computed once and cached in staticType by getReturnType; later changes to
    // operands are not reflected.
    if(staticType != null)
    {
      return staticType;
    }
    
    XTCxqueryType[] operandTypes = new XTCxqueryType[operands.size()];
    for(int i = 0; i < operands.size(); i++)
    {
      operandTypes[i] = operands.get(i).getStaticType(context);
    }
    
    // Only the first operator picks the branch: "1 + 2 * 3" is typed by the plus rules even though
    // a star follows.
    switch(operators.get(0).intValue())
    {
      case PLUS_OPERATION: 
      case MINUS_OPERATION: 
        
        // a div operator anywhere in the expression yields a double
        if(operators.contains(DIV_OPERATION))
        {
          return getReturnType(14);
        }
        for(int i = 0; i < operandTypes.length; i++)
        {
          // Under plus or minus, the result keeps item type 11 only if every operand has type 11;
          // any other operand type turns the whole result into type 14.
          if( ! operandTypes[i].isItemType(11))
          {            
            return getReturnType(14);
          }
        }

        return getReturnType(11);          
    
      default:
        // whenever one of the operands is an XMLNodeType, the result of every
        // arithmetic operator yields a double
        for(int i = 0; i < operandTypes.length; i++)
        {
          // In the other branch, an operand of type 14 or 15 makes the result type 14 no matter
          // which operators follow.
          if(operandTypes[i].isItemType(14) || operandTypes[i].isItemType(15))
          {
            
            return getReturnType(14);
          }
        }
        
        // whenever at least one operator is a div operator, the result yields
        // a double.
        for(int i = 0; i < operators.size(); i++)
        {
          // The Integer is unboxed for this comparison, so it compares by value and not by
          // reference.
          if(operators.get(i) == DIV_OPERATION)
          {            
            return getReturnType(14);
          }
        }

        // arithmetic operations on xs_integers always yield an xs_integer
        return getReturnType(11);        
    }
  }
  
  private XTCxqueryType getReturnType(int itemType)
  {
    // Assigning the cache here means every return path of getStaticType also fills staticType.
    staticType = new  XTCxqueryItemType(itemType);
    return staticType;
  }

  public boolean isSeqToItemConvertible()
  {
    return true;
  }
  
  /**
   * <p>seqToItemConversion traverses this post-QGM XTCxqueryArithOp's QgmOperands,
   * and calls their seqToItemConversions.
   * <p>This method throws no exceptions
   * 
   * @return This XTCxqueryArithOp object, after having applied seqToItemConversion
   *         to each of its QgmOperands
   */
  public QgmOperator seqToItemConversion()
  {
    for(int i = 0; i < qgmOperands.size(); i++)
    {
      // Operands are replaced in place because seqToItemConversion may return a different operator
      // than the one it was called on.
      qgmOperands.set(i, qgmOperands.get(i).seqToItemConversion());
    }
    return this;    
  }

  /**
   * <p>evaluate evaluates this X-tree under the specified context, built from 
   * evaluating the QGM-tree. If evaluation is split between the VXS and the 
   * ITS, parts of context (external variables) and input tuples are bound at
   * the ITS.
   * <p>Note that evaluating an arithmetic expression does not produce an input
   * tuple sequence. If the operands evaluate to a tuple, then we return that
   * tuple, else we return the item.
   * 
   * @param context A <code>XTCxqueryContext</code> object that contains any
   *                external variables that are referenced by in the preQGM 
   *                X-tree. These variable were bound by the enclosing 
   *                XTCxqueryFlworExpr.
   * @param inputTuple A PalValue representing the input sequence to this 
   *                   X-tree.
   * @return A <code>PalItem<code> representing the result of evaluating the
   *               arithmetic operation (as far as applicable)
   */
// TODO throw exceptions for arithmetic evaluation / NaN
  public PalItem evaluate(XTCxqueryContext context, PalTuple inputTuple) throws xtc.server.XTCexception
  {    
    PalNumeric currentResult;
    PalItem nextOperand;
    int currentOperator;
    
    /**
     * Evaluate first operand
     */
    nextOperand = evaluateOperand(context, qgmOperands.get(0), inputTuple);
        
    // An empty operand comes back from evaluateOperand as a PalTupleSequence, and that empty
    // sequence is returned as the result of the whole expression without evaluating the rest.
    if( nextOperand instanceof PalTupleSequence)
    {
      // TODO check if we really have to return partial result in this case
      return nextOperand;
    }    
    currentResult = (PalNumeric)nextOperand;
        
    /**
     * Fold rest of result
     */
    for(int i = 1; i < qgmOperands.size(); i++)
    {
      // Operator i-1 sits between the running result and operand i, which matches the list layout.
      currentOperator = operators.get(i-1).intValue();
      nextOperand = evaluateOperand(context, qgmOperands.get(i), inputTuple);
      
      // TODO check if we really have to return partial result in this case
      if( nextOperand instanceof PalTupleSequence)
      {
        return nextOperand;
      }
      PalNumeric nextOperandNumeric = (PalNumeric)nextOperand;          
      switch(currentOperator)
      {
        case PLUS_OPERATION:
          currentResult = currentResult.plus(nextOperandNumeric);
          break;
        case MINUS_OPERATION:
          currentResult = currentResult.minus(nextOperandNumeric);
          break;
        case STAR_OPERATION:
          currentResult = currentResult.times(nextOperandNumeric);
          break;
        case DIV_OPERATION:
          currentResult = currentResult.div(nextOperandNumeric);
          break;
        case IDIV_OPERATION:
          currentResult = currentResult.idiv(nextOperandNumeric);
          break;
        case MOD_OPERATION:
          // An operator code that matches no case leaves currentResult unchanged, so that operand
          // is silently skipped.
          currentResult = currentResult.mod(nextOperandNumeric);
      }
    }
    
    return currentResult;
  }

  private PalItem evaluateOperand(XTCxqueryContext context, QgmOperator operand, PalTuple inputTuple) throws XTCexception
  {
    PalExpression operandExpression = null;
    PalNumeric numericOperand = null;
    PalItem tuple = null;
    
    // check if the operand really is a PalExpression
    try
    {
      // A QgmOperator that does not also implement PalExpression cannot be evaluated here, and the
      // cast failure is reported as an XTCexception.
      operandExpression = (PalExpression)operand;
    }
    catch(ClassCastException ex)
    {
      throw new XTCexception("XTCxqueryArithOp [evaluateOperand] could not cast operand of type "+operand.getClass().getSimpleName()+" to PalExpression");
    }

    // Evaluate the current operand
    try
    {
      tuple = operandExpression.evaluate(context, inputTuple);
      // we need to put the following check in here because XTCxquery allows
      // arithmetic operands to be applied to tuple sequences under circumstances,
      // such that a singleton sequence is produced as output (eg if the tuple
      // sequence contains the atomization of a range expression, such as
      // addition(data((1 to 3))
      // In such a case, the tuple sequence has a singleton tuple with 
      // a singleton sequence
      if( tuple instanceof PalTupleSequence)
      {
        // FIXME return a PalTupleSequence in case of NaN
        PalTupleSequence tuples = (PalTupleSequence)tuple;
        // An empty sequence is passed back to the caller, which turns it into an empty result for
        // the whole expression.
        if( tuples.isEmptySequence())
        {
          return tuples;
        }
        else if( tuples.isSingletonSequence())
        {
          PalTuple operandTuple = tuples.getFromSequence(0);
          if(operandTuple.isSingletonTuple())
          {
            // A singleton tuple is used directly as the number; if it is not a PalNumeric, the
            // ClassCastException is caught below and rethrown as a dynamic error.
            numericOperand = (PalNumeric)operandTuple;            
          }
          else
          {
            throw new XTCexception("XTCxqueryArithOp [evaluateOperand] DYNAMIC ERROR: cannot evaluate arithmetic operation on tuple");
          }
        }
        else
        {
          throw new XTCexception("XTCxqueryArithOp [evaluateOperand] DYNAMIC ERROR: cannot evaluate arithmetic operation with non-singleton sequence");
        }
      }
      else
      {
        // try parsing integer first, if this fails, try parsing a double
        try
        {
          // The item's text is parsed as an int first. A value outside int range, such as
          // "3000000000", fails here and falls through to a double, so large whole numbers come
          // back as PalDouble.
          numericOperand = new PalInteger(Integer.parseInt(tuple.toString()));
        }
        catch(NumberFormatException ex1)
        {
          // If the double parse also fails, the NumberFormatException goes to the outer catch and
          // is reported as a cast error.
          numericOperand = new PalDouble(Double.parseDouble(tuple.toString()));          
        }
      }
    }
    catch(NumberFormatException ex)
    {
      throw new XTCexception("XTCxqueryArithOp [evaluateOperand] DYNAMIC ERROR: could not cast item of type "+tuple.getClass().getSimpleName()+" to PalNumeric: "+tuple.toString(""));
    }
    catch(ClassCastException ex1)
    {
      System.out.println(ex1.toString());
      throw new XTCexception("XTCxqueryArithOp [evaluateOperand] DYNAMIC ERROR: could not cast item of type "+tuple.getClass().getSimpleName()+" to PalNumeric: "+tuple.toString(""));
    }

    return numericOperand;    
  }
  
  
  public String toString()
  {
    if(!translatedToQgm)
    {
      String end = "";
      
      // Operands and operators alternate, so the last operand is appended after the loop with no
      // operator after it. The same pattern is used in toXmlString and getSignature.
      for(int i = 0; i < operands.size()-1; i++)
      {
        end += operands.get(i).toString();
        switch(operators.get(i).intValue())
        {
        case PLUS_OPERATION: end += " + ";  break;
        case MINUS_OPERATION: end += " - ";  break;
        case STAR_OPERATION: end += " * ";  break;
        case DIV_OPERATION: end += " div ";  break;
        case IDIV_OPERATION: end += " idiv ";  break;
        case MOD_OPERATION: end += " mod ";  break;
        }
      }
      end += operands.get(operands.size()-1).toString();
      return end;
    }
    else
    {
      String end = "";      
      for(int i = 0; i < qgmOperands.size()-1; i++)
      {
        end += qgmOperands.get(i).toString();
        switch(operators.get(i).intValue())
        {
        case PLUS_OPERATION: end += " + ";  break;
        case MINUS_OPERATION: end += " - ";  break;
        case STAR_OPERATION: end += " * ";  break;
        case DIV_OPERATION: end += " div ";  break;
        case IDIV_OPERATION: end += " idiv ";  break;
        case MOD_OPERATION: end += " mod ";  break;
        }
      }
      end += qgmOperands.get(qgmOperands.size()-1).toString();
      return end;
      
    }
  }
  
  public String toXmlString(String indent)
  {
    String result = indent + "<arithOp>\n";    
    
    // pretty-print the operands and operators as nodes
    for(int i = 0; i < qgmOperands.size()-1; i++)
    {
      result += qgmOperands.get(i).toXmlString(indent+"  ")+"\n";
      switch(operators.get(i).intValue())
      {
      case PLUS_OPERATION: result += indent + "  " + "<plus/>\n";  break;
      case MINUS_OPERATION: result += indent + "  " + "<minus/>\n";  break;
      case STAR_OPERATION: result += indent + "  " + "<times/>\n";  break;
      case DIV_OPERATION: result += indent + "  " + "<div/>\n"; break;
      case IDIV_OPERATION: result += indent + "  " + "<idiv/>\n"; break;
      case MOD_OPERATION: result += indent + "  " + "<mod/>\n"; break;
      }
    }
    result += qgmOperands.get(qgmOperands.size()-1).toXmlString(indent+"  ")+"\n";
    
    result += indent+"</arithOp>";
    return result;
  }

  public StringBuilder getSignature() throws XTCexception
  {
    // The signature is built once and cached; after the first call, later changes to operands or
    // operators do not update it.
    if(signature != null)
    {
      return signature;
    }
    
    signature = new StringBuilder();
    
    for(int i = 0; i < qgmOperands.size()-1; i++)
    {

      signature.append(qgmOperands.get(i).getSignature());
      signature.append(getOperatorAsString(operators.get(i).intValue()));
    }
    
    signature.append(qgmOperands.get(qgmOperands.size()-1).getSignature());

    return signature;
  }

  /**
   * <p>All arithmetic operators are represented by the string 
   * <i>&quot;&quot;</i>
   * 
   * @return the single constant string <i>&quot;&quot;</i>
   */  
  protected String getAcronym()
  {
    return "";
  }

  private String getOperatorAsString(int operator)
  {
    switch(operator)
    {
      case PLUS_OPERATION: return "+";  
      case MINUS_OPERATION: return "-";
      case STAR_OPERATION: return "*";
      // Both div and idiv map to "/", so signatures and dot labels cannot tell them apart.
      case DIV_OPERATION: return "/";
      case IDIV_OPERATION: return "/";
      case MOD_OPERATION: return "%";
    }
    
    // Unknown operator codes produce an empty symbol instead of an error.
    return "";
  }
  
  
  /**
   * <p>Packs the specified operand and operator into a subtree, and transforms
   * the packed subtree that was previously rooted at the subtree's right child,
   * into the new subtree's left child, such that the new subtree is rooted at
   * the subtree's parent. In addition, the destination (current subtree root) 
   * node id of the transformation context is set to the newly created root node 
   * id.
   * 
   * @param nestingPrefix a string denoting the indentation pretty-print prefix
   * @param operator an arithmetic operator
   * @param operand the operand that is packed along with the specified operator
   *        into a new subtree.
   * @param context a DotTranslationContext that maintains the transformation
   *        context (e.g., to create globally unique node ids, specify edges, 
   *        etc.) in which the pack operation takes place.
   * @return a string representing the dot specification of the new subtree
   *        node.
   */    
  private String packOperand(String nestingPrefix, int operator, QgmOperator operand, DotTranslationContext context)
  {
    String operandOutput = "";
    // This is the root of the subtree built so far, read before the operand is rendered; rendering
    // moves the context's current root to the operand's node.
    String currentRootNodeId = context.getCurrentRootId();
    operandOutput += operand.toDotString(nestingPrefix, context) + "\n";
    String rightOperandNodeId = context.getCurrentRootId();
    String operatorNodeId = context.getNewNodeId();
      
    operandOutput += nestingPrefix + operatorNodeId + " [label=\"" + getOperatorAsString(operator) + "\"];\n";
    context.setCurrentRootId(operatorNodeId);
    context.addEdge(operatorNodeId + " -> " + rightOperandNodeId);
    // The new operator node takes the new operand and the previously built subtree as its
    // children, and it becomes the current root.
    context.addEdge(operatorNodeId + " -> " + currentRootNodeId);
    
    
    return operandOutput;
  }
    
  
  public String toDotString(String nestingPrefix, DotTranslationContext context)
  {
    if(!translatedToQgm)
    {
      return "";
    }
    else
    {
      String dotForm = "";

      /**
       * process last two operands and operators
       */
      int previousToLastOperator = operators.get(operators.size()-1).intValue();
      // Operand n-1 and operand n, where n is the number of operators, are the last two operands,
      // joined by the last operator.
      QgmOperator previousToLastOperand = qgmOperands.get(operators.size()-1);
      QgmOperator lastOperand = qgmOperands.get(operators.size());

      dotForm = previousToLastOperand.toDotString(nestingPrefix, context) + "\n";
      String previousToLastOperandRootId = context.getCurrentRootId();
      // root id of the subtree representing lastOperand
      dotForm += lastOperand.toDotString(nestingPrefix, context) + "\n";
      String lastOperandRootId = context.getCurrentRootId();
      String tmpRootId = context.getNewNodeId();
        
      dotForm += nestingPrefix + tmpRootId + " [shape=circle,height=0.3,width=0.3,fixedsize=true,label=\"" + getOperatorAsString(previousToLastOperator) + "\"];\n";
      context.setCurrentRootId(tmpRootId);
      context.addEdge(tmpRootId + " -> " + previousToLastOperandRootId);
      context.addEdge(tmpRootId + " -> " + lastOperandRootId);
      
      // next, use a packOperand function to repeatedly add operators and operands 
      // i must count down one index more because the previous step already handled
      // the last operator and operand
      for(int i = operators.size()-2; i >= 0; i--)
      {
        // Each new node is placed in front of the text built so far, so the lower subtrees are
        // still emitted. For a - b + c, the first step builds (b + c), and this loop then wraps a
        // and minus around it.
        dotForm = packOperand(nestingPrefix, operators.get(i), qgmOperands.get(i), context) + dotForm + "\n";
      }
      
      return dotForm;
    }
  }
}
