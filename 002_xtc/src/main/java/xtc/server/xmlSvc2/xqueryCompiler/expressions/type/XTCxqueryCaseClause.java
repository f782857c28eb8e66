package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * <p> Implementation of caseClause: <code> case Variable? SequenceType return exprSingle </code> 
 * </p>
 *
 */
public class XTCxqueryCaseClause extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

   private String                varName;

   private XTCxquerySequenceTypeExpr   seqType;

   private XTCxqueryExpression     returnExpr;
   
   private XTCxqueryType           predefinedType;


   /**
    * Either argument may be null; only non-null children get this clause as parent. predefinedType
    * stays null until getStaticType copies it from the sequence type.
    */
   public XTCxqueryCaseClause(String name, XTCxquerySequenceTypeExpr type, XTCxqueryExpression ret){
	   
	   this.varName     = name;
	   
	   if(type != null){
		   type.setParent(this);
	   }
	   
	   this.seqType     = type;
	   
	   if(ret != null){
		   ret.setParent(this);
	   }
	   
	   this.returnExpr  = ret;
	  
   }

   /**
    * In some cases we want to build a case clause without building a
    * sequence type expression and do everything by hand.
    * The predefined type has only be added for this case.
    * 
    * @param name
    * @param type
    * @param ret
    * @throws XTCexception
    */
   public XTCxqueryCaseClause(String name, XTCxqueryType type, XTCxqueryExpression ret) throws XTCexception {
	   varName 			= name;
	   predefinedType 	= type;
	   returnExpr = new XTCxqueryReturnClause(ret);
	   returnExpr.setParent(this);
   }

   public XTCxqueryType getPredefinedType() {
      return predefinedType;
   }
   
   public XTCxqueryExpression getReturnExpr() {
      return returnExpr;
   }

   /**
    * Returns the sequence type of the case clause. Can be null if a predefined type exists.
    *
    * @return  XTCxquerySequenceTypeExpr
    */
   public XTCxquerySequenceTypeExpr getSeqType() {
		return seqType;
   }

   public String getVarName() {
      return varName;
   }
     
   public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
      //if no varName was given, generate one
      if(varName == null){
         varName = context.getInternalVarName();
      }
      
      // returnExpr must not be null. It is wrapped again on every call, so a clause from the
      // second constructor gets a return clause inside a return clause.
      returnExpr = new XTCxqueryReturnClause(returnExpr.normalize(context));
      returnExpr.setParent(this);
      
      return this;
   }

   public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {

	  if(varName==null){
		  
		  // This should never happen.
		  XTCdiagMgr.addException(25, 6, "Static error: The variable name of a case clause was not found. This means the clause was not normalized.");
	  }
	  
	  // In the compile mode the sequence type is given.
	  // In the translate to Qgm mode we have a predefined type.
	  if(predefinedType!=null){
		  context.declareVariable(varName, predefinedType);
	  }else{
		  // If predefinedType is null, seqType must not be null.
		  context.declareVariable(varName, seqType.getDefinedType());
		  // After this, predefinedType is set, so later calls take the first branch.
		  predefinedType = seqType.getDefinedType();   // TODO Cheating????
	  }
	  
	  return returnExpr.getStaticType(context); 
   }

   public String toString() {

      String str = "case ";

      if(varName != null){
    	  if(seqType!=null){
    		  str += "$" + varName + " ";
    	  }else{
    		  str += "$" + varName + " ";
    		  // TODO Cheating?????
    	  }
      }
      
      if (seqType!=null){
	      str += seqType.toString() + " ";
      }else{
         // TODO Cheating??????
         str += "as " + predefinedType.toString() + " ";
      }

      str += "return " + returnExpr.toString() + "\n";
      
      return str;
   }
   
   public ArrayList<Matchable> getChildren() throws XTCexception {
      
      ArrayList<Matchable> list = new ArrayList<Matchable>();
      
      if (seqType!=null){
    	  list.add(seqType);
      }
      if (returnExpr!=null){
    	  list.add(returnExpr);
      }
      
      return list;
   }
   
   public void replaceChild(Matchable oldNode, Matchable newNode) throws XTCexception {
      if(oldNode!=null){
         // newNode gets this as parent even if oldNode matches neither child, and then nothing is
         // replaced.
         newNode.setParent(this);
         if(oldNode.equals(seqType)){
            // newNode must be a sequence type expression, or this cast throws ClassCastException.
            seqType = (XTCxquerySequenceTypeExpr)newNode;
         }else if(oldNode.equals(returnExpr)){
            returnExpr = (XTCxqueryExpression)newNode;
         }
      }
   }   
   
}
