/*
 * Represents a typeswitch in the expression tree: the operand wrapped in a switch node, an ordered
 * list of case clauses, and a default clause with an optional variable name. Parsing fills it
 * through the setters; normalize must then run before getStaticType, because it creates the
 * default variable name and normalizes every child. getStaticType declares each branch variable in
 * the context and joins all branch types into one choice type. getChildren and replaceChild expose
 * operand, cases and default, in that order, to the pattern rule engine.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryChoiceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * <p> Implementation of typeswitchExpr according to the grammar rule:<br>
 * <code>
 * 'typeswitch' '(' Expr ')' caseClause+ 'default' Variable? 'return' exprSingle
 * </code>
 * </p>
 *
 */
public class XTCxqueryTypeswitchExpr extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

  private XTCxqueryExpression         switchExpr;

  private ArrayList<XTCxqueryExpression> caseClauses;

  private String              defaultVarName;

  private XTCxqueryExpression         defaultClause;

  public XTCxqueryTypeswitchExpr() {
    this.switchExpr = null;
    this.caseClauses = new ArrayList<XTCxqueryExpression>();
    this.defaultVarName = null;
    this.defaultClause = null;
  }

  public void setCaseClauses(ArrayList<XTCxqueryExpression> clauses){
	  this.caseClauses = clauses;
  }
  
  public XTCxqueryExpression getDefaultClause(){
	  return defaultClause;
  }
  
  public void setDefaultClause(XTCxqueryExpression def){
	  this.defaultClause = def;
  }
  
  public ArrayList<XTCxqueryExpression> getCaseClauses(){
	  return caseClauses;
  }
  
  public XTCxqueryExpression getSwitchExpr(){
	  return switchExpr;
  }
  
  /**
   * The operand is wrapped in a switch node before it becomes a child of this expression.
   */
  public void setSwitchExpression(XTCxqueryExpression expr) {
	  switchExpr = new XTCxquerySwitchExpr(expr);
	  switchExpr.setParent(this);
  }

  public void addCaseClause(XTCxqueryCaseClause cc) {
    
	  if(cc != null){
		  cc.setParent(this);
	  }
	  caseClauses.add(cc);
  }

  public void setDefaultVarName(String name) {
    this.defaultVarName = name;
  }
  
  public String getDefaultVarName(){
	  return this.defaultVarName;
  }
  
  /**
   * The default body is wrapped in a return clause, as case clause normalization does with its own
   * return expression.
   */
  public void setReturnExpression(XTCxqueryExpression returnExpr) {
    defaultClause = new XTCxqueryReturnClause(returnExpr);
    defaultClause.setParent(this);
  }

  /**
   * Normalizes the switch expression, all case clauses and the default clause.
   * An internal variable name is generated for the default clause if none is given by the query.
   * 
   */
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {

	// Normalizing may hand back a different node, so the result replaces the field and its parent
	// link is set again; setSwitchExpression and setReturnExpression must have been called first,
	// or the fields are still null.
	switchExpr = switchExpr.normalize(context);
	switchExpr.setParent(this);

	// Each clause is replaced in place by its normalized result, so the case order is kept.
	for(int i=0;i< caseClauses.size();i++){	
		XTCxqueryExpression result =  caseClauses.get(i).normalize(context);
		
		result.setParent(this);
		
    	caseClauses.set(i, result);
    }
    
    // A generated name here gives getStaticType a variable to declare for the default branch.
    if (defaultVarName == null) {
    	defaultVarName = context.getInternalVarName();
    }
    
    defaultClause = defaultClause.normalize(context);
    defaultClause.setParent(this);
    
    return this;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {

	  if(defaultVarName==null){
		  
		  // This should never happen.
		  XTCdiagMgr.addException(25, 7, "Static error: Cannot analyse the static type of a typeswitch expression. The default variable name was not initialized.");
	  }
	  
	  XTCxqueryType tSwitch = switchExpr.getStaticType(context);
	  
	  // One slot per case plus a last slot for the default; with two cases the array has three
	  // entries and the default goes to index 2.
	  XTCxqueryType resultTypes[] = new XTCxqueryType[caseClauses.size() + 1];
	  
	  Iterator iter  = caseClauses.iterator();
	  
	  int i = 0;
	  
	  while(iter.hasNext()){  
		  
		  // Each case clause's getStaticType declares its own variable in the context before it
		  // types its return expression.
		  XTCxqueryCaseClause cc = (XTCxqueryCaseClause)iter.next();
		  resultTypes[i] = cc.getStaticType(context); 
		  
		  i++;
	  }
	  
	  // The default variable takes the operand's static type and is declared before the default
	  // clause is typed, so that clause can refer to it.
	  context.declareVariable(defaultVarName, tSwitch);
	  
	  XTCxqueryType tmpType = defaultClause.getStaticType(context);
	  
	  resultTypes[caseClauses.size()] = tmpType;
	  
	  // Any branch may produce the value, so the result is a choice over every branch type.
	  return new XTCxqueryChoiceType(resultTypes);
  
  }

  public String toString() {

	 String str = "typeswitch(" + switchExpr.toString() + ")\n";
	 
	 Iterator iter  = caseClauses.iterator();
	 
	 while(iter.hasNext()){
		 str += ((XTCxqueryCaseClause)iter.next()).toString();
	 }

	 str += "default ";
	 
	 if(defaultVarName != null){
		 str += "$" + defaultVarName + " ";
	 }
	
	 str += "return " + defaultClause.toString();
	 
	return str;
  }
  
   public ArrayList<Matchable> getChildren() throws XTCexception {
      
      ArrayList<Matchable> list = new ArrayList<Matchable>();
      
      if (switchExpr!=null){
    	  list.add(switchExpr);
      }
      if (caseClauses!=null){
    	  list.addAll(caseClauses);
      }
      if (defaultClause!=null){
    	  list.add(defaultClause);
      }
      return list;
   }
   
   public void replaceChild(Matchable oldNode, Matchable newNode) throws XTCexception {
      if(oldNode!=null){
         newNode.setParent(this);
         if(oldNode.equals(switchExpr)){
            switchExpr = (XTCxqueryExpression)newNode; 
         } else if(caseClauses!=null && caseClauses.contains(oldNode)){
            // The new clause takes the index of the first entry equal to oldNode, keeping its
            // place among the cases.
            caseClauses.set(caseClauses.indexOf(oldNode), (XTCxqueryExpression)newNode);
         } else if(oldNode.equals(defaultClause)){
            defaultClause = (XTCxqueryExpression)newNode;
         }
      }
   }   
  
}
