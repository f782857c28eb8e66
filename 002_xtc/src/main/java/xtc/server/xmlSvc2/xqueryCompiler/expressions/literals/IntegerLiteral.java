package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The IntegerLiteral class wrap a integer Literal in an XTCxqueryExpression.
 */
public class IntegerLiteral extends Literal implements XTCxqueryExpression {

  Integer integerLiteral;
  
  public Integer getIntegerLiteral() {
    return integerLiteral;
  }
  
  /**
   * Create the a Integer literal expression from a Java Integer.
   * @param i
   *          an integer literal, e.g., 42
   */
  public IntegerLiteral(Integer i) {
    this.integerLiteral = i;
  }

  /**
   * Create the a Integer literal expression from a Java Integer.
   * @param i
   *          an integer literal, e.g., 42
   */
  public IntegerLiteral(int i) {
    // Boxes the primitive value. The Integer(int) constructor is deprecated in recent JDKs.
    this.integerLiteral = new Integer(i);
  }

  /**
   * Create the a Integer literal expression from a Java Integer.
   * @param i
   *          an integer literal, e.g., 42
   * @param b
   *          a boolean indicating if the expression has been translated to QGM
   *         This is important for two things. First: Cases when Literals
   *         are used at different places in an expression. Second, it can be
   *         used to create Select boxes only used to project a single value or
   *         a sequence of values.
   */
  public IntegerLiteral(int i, boolean b) {
    this(i);
    translatedToQgm=b;
  }
      
  
  @Override
  public Matchable clone(CloningContext context,boolean copyRewriteInfo) {
    // The clone shares the same Integer object and is always marked as translated to QGM.
    return new IntegerLiteral(this.integerLiteral,true);
  }

@Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
    return this;
  }

  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) {
    // The type is computed once and cached in staticType as item type 11.
    if(staticType != null) {
      return staticType;
    }
    this.staticType = new XTCxqueryItemType(11);
    return this.staticType;
  }

  @Override
  public PalItem evaluate(XTCxqueryContext context,PalTuple tuple) {
    return new PalInteger(this.integerLiteral);
  }
  
  
  public String toString(){
    return integerLiteral.toString();
  }

  public String toXmlString(String prefix){
    return prefix+"<literal type=\"integer\" value=\""+integerLiteral+"\"/>";
  }

  @Override
  //inherit docs
  public StringBuilder getSignature() throws XTCexception {
    if(signature==null){
      signature=new StringBuilder();
      signature.append("L");
      // The "L" prefix plus the value, e.g. 42 gives "L42". Decimal 42.0 gives "L42.0", so
      // integers and decimals of the same value stay distinct.
      signature.append(integerLiteral);
    }
    return signature;
  }
  
  @Override
  //inherit docs
  public String toDotString(String prefix,DotTranslationContext context){
    String newNodeId=context.getNewNodeId();
    context.setCurrentRootId(newNodeId);
    // As with DoubleLiteral, no trailing newline is emitted after the node line.
    return prefix+newNodeId+" ["+getDotFormat()+",label=\""+integerLiteral
    +"\"];";
  }

}
