package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCaseClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryTypeswitchExpr;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;

/**
 * This class represents one predicate.
 * It sometimes comprises more than one predicate eg. :[pred1][pred2][pred3] etc ...
 * 
 */
public class XTCxqueryPredicates  extends XTCxqueryAbstractNonCoreExpression
                                  implements XTCxqueryExpression {
  
  /**
   * Instance Variable
   */
  private ArrayList<XTCxqueryExpression> predicates;
  
  /**
   * Constructor
   */
  public XTCxqueryPredicates () {
    predicates = new ArrayList<XTCxqueryExpression>();
  } // XTCxqueryPredicates
  
  /**
   * Adds an expression as predicate
   * @param expr the predicate expression to add
   */
  public void addExpression (XTCxqueryExpression expr) {
    expr.setParent(this);
    predicates.add (expr);
  } // addExpression
  
  public int size () {
    return predicates.size();
  } // size
  
  public XTCxqueryExpression getPredicate (int pos) {
    return predicates.get(pos);
  } // getPredicate
  
  /**
   * Returns a new XTCqueryPredicates instance holding one predicate
   * predicates are connected by and-expr and number positions will be evaluated
   * @param context the current xquery context
   * @return the new predicates instance
   * @throws XTCexception in case of failure
   */
  public XTCxqueryPredicates transformToSinglePredicate (XTCxqueryContext context)
  throws XTCexception {
    // Zero or one predicate is already a single predicate, so the same instance is returned
    // without building an and-expression.
    if (predicates.size() <= 1)
      return this;

    XTCxqueryPredicates preds = new XTCxqueryPredicates();
    XTCxqueryAndExpr and = new XTCxqueryAndExpr ();

    for (XTCxqueryExpression expr : predicates) {
      // check if the predicate is a single number value and
      // needs to be checked against the position of the context item
      // fs:pos is a position number in the result sequence
      if (expr instanceof IntegerLiteral) {
        XTCxqueryVarRef fsPositionRef = new XTCxqueryVarRef("fs:pos");
        XTCxqueryComparisonExpr compExpr = new XTCxqueryComparisonExpr (XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON);
        compExpr.addOperand(fsPositionRef);
        compExpr.addOperand(expr);        
        and.addOperand(compExpr);
      }
      else {
        and.addOperand(expr);
      }
    }

    // The result always holds exactly one predicate, the and-expression, whose operands keep the
    // order of the original predicates.
    preds.addExpression(and);
    
    return preds;
  } // transformToSinglePredicate

// implementing the semantics for predicates on sequences
public XTCxqueryExpression normalize (XTCxqueryContext context) throws XTCexception {    
  for (int i=0; i<predicates.size(); i++) {
    
    //internal variables
    String dot = context.getInternalVarName();
    // Each predicate gets two fresh internal names, so nested or repeated predicates never share a
    // variable.
    String forPos = context.getInternalVarName();

    //var-refs
    XTCxqueryVarRef dotRef = new XTCxqueryVarRef (dot);        
    XTCxqueryVarRef posRef = new XTCxqueryVarRef (forPos);
    
    //return-expr  
    XTCxqueryVarRef fsPositionRef = new XTCxqueryVarRef("fs:pos");
    
    // If the predicate value matches the case type it is compared against fs:pos; otherwise the
    // default branch returns the value bound to the second variable, so non-numeric predicates
    // keep their own value.
    XTCxqueryComparisonExpr compExpr = new XTCxqueryComparisonExpr (XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON);
    compExpr.addOperand(dotRef);
    compExpr.addOperand(fsPositionRef);
    
    //case type
    XTCxqueryItemType caseType = new XTCxqueryItemType (11);        
    
    //case clause
    XTCxqueryCaseClause caseClause = new XTCxqueryCaseClause (dot,caseType,compExpr);
        
    //typeswitch
    XTCxqueryTypeswitchExpr typeswitch = new XTCxqueryTypeswitchExpr ();
    typeswitch.addCaseClause (caseClause);    
    // The predicate is normalized before it becomes the switch expression, so the stored
    // typeswitch holds only normalized parts.
    typeswitch.setSwitchExpression(predicates.get(i).normalize(context));
    
    //result
    typeswitch.setDefaultVarName(forPos);
    typeswitch.setReturnExpression(posRef);
    
    // Entries are replaced in place, so calling normalize twice would wrap already wrapped
    // predicates again.
    predicates.set(i,typeswitch);
  }
  
  return this;
} // normalize

// for debugging
public String toString() {
  String result = "";
  for (XTCxqueryExpression p : predicates) {
    result = result + "[" + p.toString() + "]";
    }
  return result;
  }

}
