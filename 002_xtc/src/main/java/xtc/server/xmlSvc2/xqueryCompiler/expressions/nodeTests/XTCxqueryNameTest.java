/*
 * Tests a node against a principal node kind and either a fixed qualified name or a wildcard, and
 * the wildcard is consulted first when present. setPrincipalNodeKind sets the kind and passes it
 * on to the wildcard. evaluate rejects any node whose type differs from that kind before it looks
 * at the name. equals compares the qname, wildcard and kind, and overlaps uses equals, then qnames
 * from IndexMatchingUtil; the signature, XML and dot forms all reuse toString.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryWildcard;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryNameTest extends XTCxqueryAbstractExpression implements NodeTest
{
  private String qname;
  private XTCxqueryWildcard wildcard;
  /**
   * Every constructor starts this at 0, and evaluate compares node types against it directly, so
   * until it is set only nodes of type 0 can match.
   */
  private byte principalNodeType;
  
  public XTCxqueryNameTest(String qname)
  {
    this.qname = qname;
    this.wildcard = null;
    this.principalNodeType = 0;
  }
  
  public XTCxqueryNameTest(XTCxqueryWildcard wildcard)
  {
    this.qname = null;
    // The wildcard must not be null here, because setParent is called on it first.
    wildcard.setParent(this);
    this.wildcard = wildcard;
    this.principalNodeType = 0;
  }
  
  /**
   * Used by clone; it marks the test as translated to QGM and, unlike the constructor above,
   * accepts a null wildcard.
   */
  public XTCxqueryNameTest(String qname, XTCxqueryWildcard wildcard)
  {
    translatedToQgm = true;
    this.qname = qname;
    this.wildcard = wildcard;
    if (wildcard != null)
    {
      this.wildcard.setParent(this);
    }
    this.principalNodeType = 0;
  }

  public void setPrincipalNodeKind(byte principalNodeType)
  {
    this.principalNodeType = principalNodeType;
    if (wildcard != null)
    {
      wildcard.setPrincipalNodeType(principalNodeType);
    }
  }
  
  public Matchable clone(CloningContext cloningContext, boolean withCardinality) throws XTCexception
  {
    // The clone holds the same wildcard instance, which the constructor re-parents to the clone,
    // and gets the kind through setPrincipalNodeKind so that the wildcard receives it too.
    XTCxqueryNameTest nt = new XTCxqueryNameTest(qname, wildcard);
    nt.setPrincipalNodeKind(getPrincipalNodeKind());
    return nt;
  }
  
  public XTCxqueryExpression normalize(XTCxqueryContext cntx) throws XTCexception
  {
    return this;
  }
  
  public XTCxqueryExpression normalizeForW3C(XTCxqueryContext staticContext) throws XTCexception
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
    // A node whose type differs from principalNodeType fails before its name is read; a qname test
    // then needs an exact, case-sensitive match, and a node with a null name never matches.
    if (dbNode.getType() != principalNodeType) return false;
    if (wildcard != null)
    {
      return wildcard.evaluate(dbNode);
    }
    String dbQname = ((XTCnode)dbNode).getName();
    if (dbQname == null) return false;
    return dbQname.equals(qname);
  }
  
  public boolean evaluate(XTCnode cNode)
  {
    if (cNode.getType() != principalNodeType) return false;
    if (wildcard != null)
    {
      return wildcard.evaluate(cNode);
    }
    String dbQname = cNode.getName();
    if (dbQname == null) return false;
    return dbQname.equals(qname);
  }
  
  public boolean isWildcardTest()
  {
    return qname == null;
  }
  
  public String getName()
  {
    return qname;
  }
  
  public String toString()
  {
    // The name takes precedence over the wildcard; with both null this throws
    // NullPointerException.
    if (qname != null) return qname;
    return wildcard.toString();
  }
  
  public String toXmlString(String indent)
  {
    // Rendering to XML also marks this test as translated to QGM.
    translatedToQgm = true;
    return indent + "<nodeTest type=\"nameTest\" name=\"" +toString() + "\"/>";
  }

  public StringBuilder getSignature() throws XTCexception
  {
    // Cached after the first call: qname "title" gives "Ptitle", and a wildcard test appends the
    // wildcard's toString.
    if (signature != null) return signature;
    signature = new StringBuilder();
    signature.append("P");
    signature.append(toString());
    return signature;
  }
  
  public String toDotString(String indent, DotTranslationContext dtCntx)
  {
    String dotId = dtCntx.getNewNodeId();
    dtCntx.setCurrentRootId(dotId);
    return indent + dotId + " [shape=box,label=\"" +toString() + "\"];\n";
  }
  
  public XTCxqueryWildcard getWildcard()
  {
    return wildcard;
  }
  
  /**
   * An overload of Object.equals, as in the element test; two name tests are equal only if the
   * qname, the wildcard (by its own equals) and the principal node kind all match.
   */
  public boolean equals(NodeTest nodeTest)
  {
    if (!(nodeTest instanceof XTCxqueryNameTest)) return false;
    XTCxqueryNameTest name = (XTCxqueryNameTest)nodeTest;
    if (qname != null)
    {
      String str = name.getName();
      if (str == null) return false;
      if (!str.equals(qname)) return false;
    }
    if (qname == null)
    {
      if (name.getName() != null) return false;
    }
    if (wildcard != null)
    {
      XTCxqueryWildcard wc = name.getWildcard();
      if (wc == null) return false;
      if (!wc.equals(wildcard)) return false;
    }
    if (wildcard == null)
    {
      if (name.getWildcard() != null)
      {
        return false;
      }
    }
    if (principalNodeType != name.getPrincipalNodeKind())
    {
      return false;
    }
    return true;
  }

  public boolean overlaps(NodeTest nodeTest)
  {
    // The kinds must match first, so tests of different kinds never overlap even when their names
    // agree.
    if (principalNodeType != nodeTest.getPrincipalNodeKind())
    {
      return false;
    }
    if ((nodeTest instanceof XTCxqueryElementTest) || (nodeTest instanceof XTCxqueryNameTest)
        || (nodeTest instanceof XTCxqueryAttributeTest))
    {
      if (equals(nodeTest)) return true;
      
      String qnamePE = IndexMatchingUtil.getQnameFromNodeTest(this, false);
      String qnameMC = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
      // Unlike the element test, a pair in which only one qname is null skips both checks and
      // reaches the any-kind check.
      if ((qnamePE == null) && (qnameMC == null)) 
      {
        return true;
      }
      if ((qnamePE != null ) && (qnameMC != null))
      {
        // Example: qnames "*" and "a" overlap, "a" and "a" overlap, and "a" and "b" do not.
        if (qnamePE.equals("*")) return true;
        if (qnameMC.equals("*")) return true;
        return qnamePE.equals(qnameMC);
      }
    }
    if (nodeTest instanceof XTCxqueryAnyKindTest) return true;
    
    return false;
  }

  public byte getPrincipalNodeKind()
  {
    return principalNodeType;
  }
}
