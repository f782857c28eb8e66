package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The BooleanLiteral class wrap a boolean Literal in an XTCxqueryExpression.
 */
public class BooleanLiteral extends Literal implements XTCxqueryExpression {

  private boolean booleanLiteral;

  /**
   * Create the a boolean literal expression from a boolean.
   * @param b
   *          boolean literal, e.g., true, false
   */
  public BooleanLiteral(boolean b) {
    booleanLiteral = b;
  }

  /**
   * Create the a boolean literal expression from a boolean.
   * @param b
   *          boolean literal, e.g., true, false
   * @param b2
   *          boolean indicating if the expression has been translated to QGM.
   *         This is important for two things. First: Cases when Literals
   *         are used at different places in an expression. Second, it can be
   *         used to create Select boxes only used to project a single value or
   *         a sequence of values.
   */
  public BooleanLiteral(boolean b,boolean b2) {
    this(b);
    translatedToQgm=b2;
  }

  @Override
  public Matchable clone(CloningContext context,boolean copyRewriteInfo) {
    // The clone is always marked as translated to QGM, whatever this instance's flag is.
    return new BooleanLiteral(booleanLiteral,true);
  }

  @Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
    return this;
  }

  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) {
    // The type is computed once and cached in staticType; later calls return the same object.
    if(staticType != null) {
      return staticType;
    }
    this.staticType = new XTCxqueryItemType(12);
    
    return this.staticType;
  }

  @Override
  public PalItem evaluate(XTCxqueryContext context,PalTuple tuple) throws XTCexception {
    // A new PalBoolean is built on every evaluation, so the result is never shared between tuples.
    return new PalBoolean((booleanLiteral));
  }

  /**
   * @return the Java boolean.
   */
  public boolean getValue() {
    return booleanLiteral;
  }

  @Override
  public String toString() {
    return ""+booleanLiteral;
  }

  @Override
  public String toXmlString(String prefix) {
    return prefix+"<literal type=\"boolean\" value=\""+booleanLiteral+"\"/>";
  }

  @Override
  //inherit docs
  public StringBuilder getSignature() throws XTCexception {
    // The signature is built once and cached. Unlike the numeric literals it holds no "L" prefix,
    // only one letter per value: true becomes "q", false becomes "v".
    if(signature==null){
      signature=new StringBuilder();
      if(booleanLiteral){
        signature.append("q");
      } else {
        signature.append("v");
      }
    }
    return signature;
  }
  
  @Override
  //inherit docs
  public String toDotString(String prefix,DotTranslationContext context){
    String newNodeId=context.getNewNodeId();
    context.setCurrentRootId(newNodeId);
    // Adds a node line terminated by a newline and makes it the current root, so the next emitted
    // edge attaches here.
    return prefix+newNodeId+" ["+getDotFormat()+",label=\""+(booleanLiteral?"true":"false")
    +"\"];\n";
  }


}
