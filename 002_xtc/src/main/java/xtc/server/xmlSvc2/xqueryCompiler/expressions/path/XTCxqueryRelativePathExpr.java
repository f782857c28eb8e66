package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;

/**
 * This class represents a relative path expression.
 * A path expr consists of additionally added step-expr 
 * linked with "/" or "//", e.g.(step-expr) 
 *   "a/b/c" or  "a//b//c" 
 * 
 */
public class XTCxqueryRelativePathExpr  extends XTCxqueryAbstractNonCoreExpression
                                        implements XTCxqueryExpression {
  
  public static final int SLASH_OPERATOR = 0;
  public static final int DOUBLE_SLASH_OPERATOR = 1;
     
  /**
   * Instance variables
   */
  private ArrayList<XTCxqueryExpression> steps;
  private ArrayList<Integer> operators;

  /**
   * Constructor
   */
  public XTCxqueryRelativePathExpr () {
    steps = new ArrayList<XTCxqueryExpression>();
    operators = new ArrayList<Integer>();
  } // XTCxqueryRelativePathExpr
  
  public ArrayList<XTCxqueryExpression> getStepExpressions () {
    return steps;
  } // getStepExpressions
  
  public ArrayList<Integer> getStepOperators () {
    return operators;
  } // getStepOperators
  
  /**
   * Adds a step expression to this relative path.
   * @param step the step expression
   */
  public void addStepExpr (XTCxqueryExpression step) {
    // A nested relative path is flattened: its steps and operators are appended directly, keeping
    // one flat list where operator i joins step i and step i+1.
    if (step instanceof XTCxqueryRelativePathExpr) {
      for (XTCxqueryExpression expr : ((XTCxqueryRelativePathExpr)step).getStepExpressions()) {
        steps.add (expr);
        expr.setParent(this);
      }
      operators.addAll (((XTCxqueryRelativePathExpr)step).getStepOperators());
    }
    else {
      steps.add (step);
      step.setParent(this);
    }
  } // addStepExpr

  /**
   * Adds a step expression to this relative path.
   * @param operator an operator as constant
   * @param step the step expression
   */
  public void addStepExpr (int operator, XTCxqueryExpression step) { 
    // The operator is recorded before the step, so it links the previous last step to the new one.
    operators.add (new Integer (operator));
    addStepExpr (step);
  } // addStepExpr
  
  /**
   * The normalization of step expressions is defined by the following
   * two simple rules:
   * # RPE: E1 θ E2 ⇒ fn:distinct-doc-order(for $fs:dot in E1 return E2)
   * # RPE: E1//E2 ⇒ E1/descendant-or-self::node()/child::E2 
   * @param context the current xquery context
   * @return the normalized expression
   * @throws XTCexception in case of failure
   */
  public XTCxqueryExpression normalize (XTCxqueryContext context) throws XTCexception {
    // first step: normalize E1/descendant-or-self::node()/child::E2
    ArrayList<XTCxqueryExpression> normalizedSteps = new ArrayList<XTCxqueryExpression>(steps.size());
    ArrayList<Integer> normalizedOperators = new ArrayList<Integer>();
    
    // Each operator i sits between step i and i+1, so the loop stops before the last step; steps
    // must hold at least one entry or the later get(size-1) fails.
    for (int i=0; i<steps.size()-1; i++) {
      
      normalizedSteps.add(steps.get(i));
      normalizedOperators.add (new Integer (SLASH_OPERATOR));
           
      // A double slash becomes a plain slash plus an inserted descendant-or-self::node() step, so
      // after this loop every operator is SLASH_OPERATOR.
      if (operators.get(i).intValue() == DOUBLE_SLASH_OPERATOR) {
       
        XTCxqueryAnyKindTest anyKindTest = new XTCxqueryAnyKindTest();
        // axis 3: descendant-or-self
        XTCxqueryForwardStep forwardStep = new XTCxqueryForwardStep (3,anyKindTest);
        XTCxqueryAxisStep axisStep = new XTCxqueryAxisStep (forwardStep,null);
        normalizedSteps.add (axisStep);
        normalizedOperators.add (new Integer (SLASH_OPERATOR));
      }
    }
    // add last step to list
    normalizedSteps.add (steps.get(steps.size()-1));
    // The fields are overwritten, so toString after normalize prints the expanded form with only
    // single slashes.
    steps = normalizedSteps;
    operators = normalizedOperators;
    
    // second step: normalize E1 θ E2 ⇒ fn:distinct-doc-order(for $fs:dot in E1 return E2)
    XTCxqueryExpression returnExpr = steps.get(steps.size()-1);
    // Folding from the right nests the for-clauses: for a/b/c the result is distinct-doc-order(for
    // fs:dot in a return distinct-doc-order(for fs:dot in b return c)).
    for (int i=(steps.size()-2); i>=0; i--) {
      returnExpr =this.packExpression (steps.get(i),returnExpr,context);
    }
    return returnExpr.normalize(context);
  } // normalize

  /**
   * Support method to resolve (nested) relative path expressions.
   * 
   * @param var current expression represents the inbinding expression of a for clause
   * @param returnExpr the return expression of the for clause
   * @param context the current xquery context
   * @return the packed expression
   * @throws XTCexception in case of failure
   */
  private XTCxqueryExpression packExpression (XTCxqueryExpression var, XTCxqueryExpression returnExpr, XTCxqueryContext context) 
  throws XTCexception {
   
    // internal variable
    String fsDot = "fs:dot";
  
    // in-bindings              
    XTCxqueryInBindingExpr inBinding = new XTCxqueryInBindingExpr (fsDot,null,null,var); 
    
    // iteration
    XTCxqueryForClause forClause = new XTCxqueryForClause (inBinding);
    forClause.setReturnClause(returnExpr);
    
    // distinct-doc-order function
    XTCxqueryFunctionCall distinctDocOrder = new XTCxqueryFunctionCall ("fn:distinct-doc-order");
    distinctDocOrder.addArgument(forClause);
    
    return distinctDocOrder;
  } // packExpression
  
  /**
   * Converts to a string.
   * @return the string
   */
  public String toString () {
    String result = "";
    for (int i=0; i<steps.size()-1; i++) {
      result += steps.get(i).toString();
      if (operators.get(i).intValue() == SLASH_OPERATOR) {
        result += "/";
      }
      if (operators.get(i).intValue() == DOUBLE_SLASH_OPERATOR) {
        result += "//";
      }
    }
    result += steps.get(steps.size()-1).toString();
    
    return result;
  } // toString
}
