/*
 * Matches text nodes and gives the compiler the forms and comparisons it uses for a text() step.
 * Any two text tests are equal. A text test overlaps another text test, or an any-kind test whose
 * principal node kind is 0. The signature and static type are built once and cached.
 */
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

public class XTCxqueryTextTest extends XTCxqueryKindTest implements NodeTest
{
  public XTCxqueryTextTest()
  {
    translatedToQgm = false;
  }
  
  public XTCxqueryTextTest(boolean _translatedToQgm)
  {
    translatedToQgm = _translatedToQgm;
  }
  
  public Matchable clone(CloningContext cloningContext, boolean withCardinality)
  {
    // The copy is always marked as translated to QGM, whatever this instance's flag is.
    return new XTCxqueryTextTest(true);
  }
  
  public XTCxqueryType getDefinedType()
  {
    return new XTCxqueryItemType(6);
  }
  
  public XTCxqueryExpression normalize(XTCxqueryContext cntx) throws XTCexception
  {
    return this;
  }
  
  public XTCxqueryType getStaticType(XTCxqueryContext cntx) throws XTCexception
  {
    if (staticType != null) return staticType;
    staticType = new XTCxqueryItemType(12);
    return staticType;
  }
  
  public boolean evaluate(XTCdbNode dbNode)
  {
    // Document nodes are rejected before the cast, so the type check below sees only other nodes;
    // the cast still assumes that the XTCdbNode is an XTCnode.
    if (dbNode.isDocumentNode()) return false;
    return evaluate((XTCnode)dbNode);
  }
  
  public boolean evaluate(XTCnode cNode)
  {
    return cNode.getType() == XTCnode.NODETYPE_TEXT;
  }
  
  public String toString()
  {
    return "text()";
  }
  
  public String toXmlString(String indent)
  {
    return indent + "<nodeTest type=\"textTest\"/>";
  }
  
  public StringBuilder getSignature() throws XTCexception
  {
    if (signature != null) return signature;
    signature = new StringBuilder();
    // The signature is the single letter "T" with no name part, since every text test is alike.
    signature.append("T");
    return signature;
  }
  
  public String toDotString(String indent, DotTranslationContext dtCntx)
  {
    String dotId = dtCntx.getNewNodeId();
    dtCntx.setCurrentRootId(dotId);
    return indent + dotId + " [shape=box,label=\"text()\"];\n"; 
  }
  
  public boolean equals(NodeTest nodeTest)
  {
    return (nodeTest instanceof XTCxqueryTextTest);
  }
  
  public boolean overlaps(NodeTest nodeTest)
  {
    if (nodeTest instanceof XTCxqueryTextTest) return true;
    // An any-kind test with any other principal kind does not overlap.
    if (nodeTest instanceof XTCxqueryAnyKindTest)
    {
      byte kind = nodeTest.getPrincipalNodeKind();
      if (kind == 0) return true;
    }
    return false;
  }

}
