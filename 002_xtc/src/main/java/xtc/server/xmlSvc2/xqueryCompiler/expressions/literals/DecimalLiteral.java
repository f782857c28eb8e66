package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The DecimalLiteral class wrap a decimal Literal in an XTCxqueryExpression.
 */
public class DecimalLiteral extends Literal implements XTCxqueryExpression {

  /**
   * The value is held as a Double, so decimal precision is limited to binary double precision.
   */
  Double decimalLiteral;
  
  /**
   * Create the a Decimal literal expression from a Java Double.
   * @param d
   *          a decimal literal, e.g., 1.25
   */
  public DecimalLiteral(Double d) {
    this.decimalLiteral = d;
  }

  /**
   * Create the a Decimal literal expression from a Java Double.
   * @param d
   *          a decimal literal, e.g., 1.25
   * @param b2
   *          a boolean that marks if the expression has been translated to QGM
   *         This is important for two things. First: Cases when Literals
   *         are used at different places in an expression. Second, it can be
   *         used to create Select boxes only used to project a single value or
   *         a sequence of values.
   */
  public DecimalLiteral(Double d,boolean b2) {
    this(d);
    translatedToQgm=b2;
  }

  @Override
  public Matchable clone(CloningContext context,boolean copyRewriteInfo) {
    // The clone shares the same Double object and is always marked as translated to QGM.
    return new DecimalLiteral(this.decimalLiteral,true);
  }

  @Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
    return this;
  }

  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) {
    // The type is computed once and cached in staticType; decimal uses item type 15, double uses
    // 14.
    if(staticType != null) {
      return staticType;
    }
    this.staticType = new XTCxqueryItemType(15);
    return this.staticType;
  }

  @Override
  public PalItem evaluate(XTCxqueryContext context,PalTuple tuple) {
    // PalDecimal is built from the Double, so the evaluated value carries double rounding, e.g.
    // 0.1.
    return new PalDecimal(this.decimalLiteral);
  }

  public String toString(){
    // Throws NullPointerException if the literal was built with a null Double.
    return decimalLiteral.toString();
  }

  public String toXmlString(String prefix){
    return prefix+"<literal type=\"decimal\" value=\""+decimalLiteral+"\"/>";
  }

  @Override
  //inherit docs
  public StringBuilder getSignature() throws XTCexception {
    if(signature==null){
      signature=new StringBuilder();
      // The "L" prefix plus the value text, e.g. 1.25 gives "L1.25". This matches a double literal
      // of the same value, because both use the same prefix.
      signature.append("L");
      signature.append(decimalLiteral);
    }
    return signature;
  }
  
  @Override
  //inherit docs
  public String toDotString(String prefix,DotTranslationContext context){
    String newNodeId=context.getNewNodeId();
    context.setCurrentRootId(newNodeId);
    return prefix+newNodeId+" ["+getDotFormat()+",label=\""+decimalLiteral
    +"\"];\n";
  }


}
