package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This node test is provided so do not have to distinguish different axis.
 *
 */
public class XTCxqueryAnyKindTest extends XTCxqueryKindTest implements NodeTest
{  
  /**
   * Creates an any kind test that could be any kind of node.
   *
   */
  public XTCxqueryAnyKindTest()
  {
    // Both constructors set the QGM flag explicitly; this one starts untranslated.
    this.translatedToQgm= false;
  }

  /**
   * Creates an any kind test that could be any kind of node.
   *
   * @param translatedToQgm flag saying if this expression was translated to QGM.
   */
  public XTCxqueryAnyKindTest(boolean translatedToQgm)
  {
    this.translatedToQgm= translatedToQgm;
  }

  
  /**
   * This method is introduced for the normailzation step.
   * It can be used to remove implicit operations and arguments which are often in complex expressions.
   *
   * @param context the static context of the current expression.
   * @return the simplified expression.
   * @throws XTCexception if an xtc error occured.
   */
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception
  {
    return this;
  }

  
  /**
   * Checks if another node test is equal to this node test.
   *
   * @param test the node test to compare against.
   * @return true if the given node test is equal to this node test.
   */
  public boolean equals(NodeTest test)
  {
    return test instanceof XTCxqueryAnyKindTest;
  }
  
  
  /**
   * @see Matchable#clone(CloningContext, boolean)
   */
  public Matchable clone(final CloningContext context, boolean worker)
  {
    // Clones carry no state beyond the QGM flag, which is always true for the copy.
    return new XTCxqueryAnyKindTest(true);
  }

  /**
   * Returns the defined type of this expression.
   * 
   * @return the defined type of this expression.
   */
  @Override
  public XTCxqueryType getDefinedType()
  {
    return new XTCxqueryItemType(7);
  }

  /**
   * Returns the static type of this expression.
   * 
   * @return the static type of this expression.
   * @throws XTCexception if an xtc error occured.
   */
  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception
  {
    if (staticType!=null) return this.staticType;
    this.staticType= new XTCxqueryItemType(12);
    return this.staticType;
  }

  /**
   * @see NodeTest#evaluate(XTCdbNode)
   */
  public boolean evaluate(XTCdbNode node)
  {
    // A document node reached under a non-attribute principal kind is accepted outright, without
    // the type check below.
    if (node.isDocumentNode() && this.principalNodeKind != 1)
    {
      // The XTC database could not differentiate between an database node
      // representing a document or an element. Therefore it could return a document node instance
      // even if the node test has a principal node kind element.
      // This is wrong and should therefore not match.
      // If there is really a document node, document node test should match.
      return true;
    }
    // Everything else falls through to the plain node check by node type.
    return this.evaluate((XTCnode)node);
  }
  
  /**
   * @see NodeTest#evaluate(XTCnode)
   */
  public boolean evaluate(XTCnode node)
  {
    // Check for matching of the principal node kind
    if (this.principalNodeKind == 1 &&
        node.getType() == XTCnode.NODETYPE_ATTRIBUTE)
    {
      return true;
    }

    // Type 1 is matched only when the principal kind is 1; any other principal kind accepts every
    // node type except 1.
    if (this.principalNodeKind != 1 &&
        node.getType() != XTCnode.NODETYPE_ATTRIBUTE)
    {
      return true;
    }

    return false;
  }

  
  /**
   * @see Matchable#toString()
   */
  public String toString()
  {
    return "node()";
  }

  
  /**
   * Provides a xml string representation of this node test.
   *
   * @param indentation the indentation used for the xml string representation.
   * @return the xml string representation of this node test.
   */
  @Override
  public String toXmlString(String indentation)
  {
    return indentation + "<nodeTest type=\"anyKindTest\"/>";
  }


  /**
   * Returns the signature of this expression, which is used to discover
   * equal nodes that access an index to return nodes from it.
   * Two node tests are equal if they will have the same signature.
   *
   * @return the signature of this expression in a normalized form.
   * @throws XTCexception if an xtc error occurred.
   */
  @Override
  public StringBuilder getSignature() throws XTCexception
  {
    if (signature!=null) return this.signature;
    signature= new StringBuilder();

    // All any kind tests share the signature "N", so any two of them compare equal by signature.
    signature.append("N");

    return signature;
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

    // The label is fixed because this test has no parameters.
    return prefix + newNodeId + " [shape=box,label=\"node()\"];\n";
  }


  //--------------------------------------------------------------------
  // Extension Point: Pattern Matching Support
  //--------------------------------------------------------------------

  @Override
  public boolean isEqual(Matchable expr) throws XTCexception
  {
    if (false==(expr instanceof XTCxqueryAnyKindTest)) return false;
    // Equality is decided by signature, which here is always "N", so the instanceof check is what
    // really decides.
    return ((XTCxqueryAnyKindTest)expr).getSignature().toString().equals(this.getSignature().toString());
  }

  /**
   * Only the principal node kinds are compared; the other test's kind or name is not looked at.
   */
  @Override
  public boolean overlaps(NodeTest test)
  {
    // Kind tests matching two different principal node kinds could not overlap
    if (this.principalNodeKind!=test.getPrincipalNodeKind()) return false;

    // Match everything else also against this node test
    return true;
  }
}
