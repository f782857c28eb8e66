/*
 * Matches element nodes by an optional name for XQuery path steps, and gives the compiler this
 * test's text, XML, Graphviz dot and signature forms along with equality and overlap checks.
 * evaluate accepts only nodes of element type. After that, a null name or "*" accepts any element,
 * and any other name must equal the node's name exactly. The type name and question mark are kept
 * for cloning and toString, but normalize reports them as unsupported, and evaluate, equals, the
 * XML form and the signature ignore them.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryElementTest extends XTCxqueryKindTest implements NodeTest
{
  private String elementName;
  private String typeName;
  private boolean hasQMark;
  
  public XTCxqueryElementTest(String _elementName, String _typeName, boolean _hasQMark)
  {
    elementName = _elementName;
    typeName = _typeName;
    hasQMark = _hasQMark;
  }

  public XTCxqueryElementTest(String _elementName, String _typeName, boolean _hasQMark, boolean _translatedToQgm)
  {
    this(_elementName, _typeName, _hasQMark);
    translatedToQgm = _translatedToQgm;
  }

  /**
   * The copy keeps the name, type name and question mark and is marked as translated to QGM; the
   * cloning context and cardinality flag are not used.
   */
  public Matchable clone(CloningContext cloningContext, boolean withCardinality)
  {
    return new XTCxqueryElementTest(elementName, typeName, hasQMark, true);
  }
  
  public XTCxqueryType getDefinedType()
  {
    return new XTCxqueryItemType(3);
  }
  
  /**
   * Each unsupported form is reported through XTCdiagMgr with the same pair of codes; when that
   * call returns, the test itself is returned unchanged.
   */
  public XTCxqueryExpression normalize(XTCxqueryContext cntx) throws XTCexception
  {
    if (typeName != null)
    {
      XTCdiagMgr.addException(25, 899, "Testing an element by its type is not implemented yet.");
    }
    if (hasQMark)
    {
      XTCdiagMgr.addException(25, 899, "Question mark on element name test is not implemented yet.");
    }
    return this;
  }
  
  public XTCxqueryType getStaticType(XTCxqueryContext cntx) throws XTCexception
  {
    // The static type is built on the first call and reused afterwards.
    if (staticType != null) return staticType;
    staticType = new XTCxqueryItemType(12);
    return staticType;
  }
  
  public boolean evaluate(XTCdbNode dbNode)
  {
    // The cast further down assumes that every XTCdbNode passed here is also an XTCnode; otherwise
    // Java throws ClassCastException.
    if (dbNode.getType() != XTCnode.NODETYPE_ELEMENT) return false;
    if (elementName != null)
    {
      if (elementName.equals("*")) return true;
      return elementName.equals(((XTCnode)dbNode).getName());
    }
    else
    {
      return true;
    }
  }
  
  public boolean evaluate(XTCnode cNode)
  {
    if (cNode.getType() != XTCnode.NODETYPE_ELEMENT) return false;
    if (elementName != null)
    {
      if (elementName.equals("*")) return true;
      return elementName.equals(cNode.getName());
    }
    else
    {
      return true;
    }
  }
  
  public String toString()
  {
    // A test built with a null name prints as element() whatever type name it holds.
    if (elementName == null) return "element()";
    if (typeName == null) return "element(" +elementName + ")";
    // The question mark belongs to the type name, as in element(a, t?).
    if (hasQMark)
    {
      return "element(" +elementName + ", " +typeName + "?)";
    }
    return "element(" +elementName + ", " +typeName + ")";
  }

  public String toXmlString(String indent)
  {
    // Only the name is written; the type name and question mark are left out.
    if (elementName != null)
    {
      return indent + "<nodeTest type=\"elementTest\" name=\"" +elementName + "\"/>";
    }
    else
    {
      return indent + "<nodeTest type=\"elementTest\"/>";
    }
  }
  
  public StringBuilder getSignature() throws XTCexception
  {
    // Cached after the first call, so element(book) gives "ebook" and element() gives just "e".
    if (signature != null) return signature;
    signature = new StringBuilder();
    signature.append("e");
    if (elementName != null)
    {
      signature.append(elementName);
    }
    return signature;
  }
  
  public String toDotString(String indent, DotTranslationContext dtCntx)
  {
    // Each call takes a fresh id from dtCntx and makes it the current root before the box line
    // using that id is returned.
    String dotId = dtCntx.getNewNodeId();
    dtCntx.setCurrentRootId(dotId);
    if (elementName == null)
    {
      return indent + dotId + " [shape=box,label=\"element()\"];\n";
    }
    else
    {
      return indent + dotId + " [shape=box,label=\"element(" + elementName + ")\"];\n";
    }
  }
  
  public String getElementName()
  {
    return elementName;
  }
  
  /**
   * This overloads Object.equals rather than overriding it, so equals(Object) callers never reach
   * it; only the names are compared, so element(a, t) equals element(a).
   */
  public boolean equals(NodeTest nodeTest)
  {
    if (!(nodeTest instanceof XTCxqueryElementTest)) return false;
    XTCxqueryElementTest ect = (XTCxqueryElementTest)nodeTest;
    if (elementName != null)
    {
      String name = ect.getElementName();
      if (name == null) return false;
      if (!name.equals(elementName)) return false;
    }
    else
    {
      if (ect.getElementName() != null) return false;
    }
    return true;
  }
  
  /**
   * Overlap means both tests could accept the same node. A wildcard "*" on either side overlaps
   * any name, and a null qname overlaps any other.
   */
  public boolean overlaps(NodeTest nodeTest)
  {
    // Only a test whose principal node kind is 0, the starting value for both kind tests and name
    // tests, can overlap; attribute tests are not in the list below and go to the any-kind check.
    if (nodeTest.getPrincipalNodeKind() != 0)
    {
      return false;
    }
    if ((nodeTest instanceof XTCxqueryElementTest) || (nodeTest instanceof XTCxqueryNameTest))
    {
      if (equals(nodeTest)) return true;
      
      String qnamePE = IndexMatchingUtil.getQnameFromNodeTest(this, false);
      String qnameMC = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
      // When either qname is null, the test is taken to possibly match any name, so overlap is
      // assumed.
      if ((qnamePE == null) || (qnameMC == null)) 
      {
        return true;
      }
      // Both qnames are non-null from here on.
      if ((qnamePE != null ) && (qnameMC != null))
      {
        // Example: qnames "*" and "a" overlap, while "a" and "b" do not.
        if (qnamePE.equals("*")) return true;
        if (qnameMC.equals("*")) return true;
        return qnamePE.equals(qnameMC);
      }
    }
    // Reached only when the other test is neither an element test nor a name test, because the
    // branch above always returns.
    if (nodeTest instanceof XTCxqueryAnyKindTest) return true;
    
    return false;
  }
  
}
