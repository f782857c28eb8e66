package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;
import xtc.server.xmlSvc2.xqueryCompiler.util.XTCxqueryXMLStringConverter;

/**
 * Expression that represents string constant
 *
 */
public class StringLiteral extends Literal implements XTCxqueryExpression
{
  private String stringLiteral;
  
  /**
   * Creates an expression that
   * represents the string constant 
   * 
   * @param stringLiteral the string constant
   */
  public StringLiteral(String stringLiteral)
  {
    this.stringLiteral = stringLiteral;
  }
  
  /**
   * Creates an expression that represents the string constant 
   * 
   * @param stringLiteral the string constant
   * @param translatedToQgm flag saying if this expression was translated to QGM.
   */
  public StringLiteral(String stringLiteral, boolean translatedToQgm)
  {
    this(stringLiteral);
    this.translatedToQgm = translatedToQgm;
  }
  
  
  /**
   * @see Matchable#clone(CloningContext, boolean)
   */
  public Matchable clone(final CloningContext context, boolean worker)
  {
    // The copy is always flagged as translated to QGM, whatever this instance's flag says; the
    // string itself is shared, which is harmless because String is immutable.
    return new StringLiteral(this.stringLiteral, true);
  }

  /**
   * @see XTCxqueryExpression#normalize(XTCxqueryContext)
   */
  @Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception
  {
    // Normalization overwrites the stored text, so evaluate, signature and toString all see the
    // converted form afterwards; calling normalize twice converts twice.
    this.stringLiteral= XTCxqueryXMLStringConverter.convert(stringLiteral);
    return this;
  }

  
  /**
   * Returns the static type of this expression.
   * 
   * @param context the static context of the current expression. 
   * @return the static type of this expression.
   */
  public XTCxqueryType getStaticType(XTCxqueryContext context)
  {
    // The static type is computed once and cached; later calls return the same instance.
    if (staticType!=null) return staticType;
    staticType= new XTCxqueryItemType(10);
    return staticType; 
  }

  
  /**
   * @see XTCxqueryExpression#evaluate(XTCxqueryContext, PalTuple)
   */
  public PalItem evaluate(XTCxqueryContext context, PalTuple currentTuple) throws XTCexception
  {
    // A new PalString is built on every evaluation, so callers never share a result item.
    return new PalString(stringLiteral);
  }
  
  
  /**
   * {@inheritDoc}
   *
   * @see Matchable#toString()
   */
  public String toString()
  {
    return this.stringLiteral;
  }
  
  /**
   * Provides a xml string representation of the string value.
   * 
   * @param indentation the indentation used for the xml string representation.
   * @return the xml string representation of the string value.
   */
  @Override
  public String toXmlString(String indentation)
  {
    // The value is inserted unescaped, so a quote in the literal ends up inside the attribute as
    // is.
    return indentation + "<literal type=\"string\" value=\"" + this.stringLiteral + "\"/>";
  }

  /**
   * Returns the signature of this expression.
   * The signature is represented in normalized form and therefore it does not have any indentation.
   *
   * @return the signature of this expression in a normalized form.
   * @throws XTCexception if an xtc error occurred.
   */
  @Override
  public StringBuilder getSignature() throws XTCexception
  {
    if (signature!=null) return signature;
    signature= new StringBuilder();
    
    // The "L" prefix keeps literal signatures apart from node test signatures such as "N", "A" or
    // "O"; the signature is cached after the first call.
    signature.append("L");
    signature.append(this.stringLiteral);
    
    return this.signature;
  }

  /**
   * Generates a dot visualization fragment for the common subquery analysis.
   *
   * @param prefix the prefix before the current line of the generated dot string representation.
   * @param context mutable dot generation data.
   * @return the dot visualization fragment of the current expression.
   */
  @Override
  public String toDotString(String prefix, DotTranslationContext context)
  {
    String newNodeId= context.getNewNodeId();
    context.setCurrentRootId(newNodeId);

    // Unlike the node tests, this fragment ends without a trailing newline.
    return prefix + newNodeId + " ["+getDotFormat()+",label=\"" + this.stringLiteral + "\"];";
  }
  
}
