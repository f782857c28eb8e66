package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The DoubleLiteral class wrap a double Literal in an XTCxqueryExpression.
 */
public class DoubleLiteral extends Literal implements XTCxqueryExpression {

  Double doubleLiteral;
  
  /**
   * Create the a Double literal expression from a Java Double.
   * @param d
   *          a double literal, e.g., 1.25
   */
  public DoubleLiteral(Double d) {
    this.doubleLiteral = d;
  }

  /**
   * Create the a Double literal expression from a Java double.
   * @param d
   *          a double literal, e.g., 1.25
   */
  public DoubleLiteral(double d) {
    this.doubleLiteral = new Double(d);
  }

  /**
   * Create the a Double literal expression from a Java double.
   * @param d
   *          a double literal, e.g., 1.25
   * @param b
   *          a boolean that marks if the expression has been translated to QGM
   *         This is important for two things. First: Cases when Literals
   *         are used at different places in an expression. Second, it can be
   *         used to create Select boxes only used to project a single value or
   *         a sequence of values.
   */
  public DoubleLiteral(double d,boolean b) {
    this(d);
    translatedToQgm=b;
  }

  @Override
  public Matchable clone(CloningContext context,boolean copyRewriteInfo) {
    // The clone shares the same Double object and is always marked as translated to QGM.
    return new DoubleLiteral(this.doubleLiteral,true);
  }

  @Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
    return this;
  }

  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) {
    // The type is computed once and cached in staticType as item type 14.
    if(staticType != null) {
      return staticType;
    }
    this.staticType = new XTCxqueryItemType(14);
    return this.staticType;
  }

  @Override
  public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) {
    return new PalDouble(this.doubleLiteral);
  }

  public String toString(){
    return doubleLiteral.toString();
  }

  public String toXmlString(String prefix){
    return prefix+"<literal type=\"double\" value=\""+doubleLiteral+"\"/>";
  }

  @Override
  //inherit docs
  public StringBuilder getSignature() throws XTCexception {
    if(signature==null){
      signature=new StringBuilder();
      // The "L" prefix plus Double.toString, e.g. 1.0 gives "L1.0". This is the same format as
      // DecimalLiteral, so equal values give equal signatures.
      signature.append("L");
      signature.append(doubleLiteral);
    }
    return signature;
  }
  
  @Override
  //inherit docs
  public String toDotString(String prefix,DotTranslationContext context){
    String newNodeId=context.getNewNodeId();
    context.setCurrentRootId(newNodeId);
    // Unlike the boolean and decimal literals, no trailing newline is emitted after the node line.
    return prefix+newNodeId+" ["+getDotFormat()+",label=\""+doubleLiteral
    +"\"];";
  }


}
