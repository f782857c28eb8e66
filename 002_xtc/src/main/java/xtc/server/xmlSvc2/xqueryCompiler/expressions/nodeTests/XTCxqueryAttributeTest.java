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

/**
 * Class representing the attribute kind test.
 *
 */
public class XTCxqueryAttributeTest extends XTCxqueryKindTest implements NodeTest
{
  private String attributeName;
  private String typeName;

  /**
   * Creates an attribute node test that tests a node against the attribute
   * name and/or the type name. If a test argument is not specified then
   * it altogether is ommitted from the result.
   * 
   * @param attributeName the attribute name to test against or null if no name should be tested.
   * @param typeName the type name to test against or null if no type should be checked.
   */
  public XTCxqueryAttributeTest(String attributeName, String typeName)
  {
    this.attributeName= attributeName;
    this.typeName= typeName;
  }
  
  /**
   * Creates an attribute node test that tests a node against the attribute
   * name and/or the type name.
   *
   * @param attributeName the attribute name to test against or null if no name should be tested.
   * @param typeName the type name to test against or null if no type should be checked.
   * @param translatedToQgm flag saying if this expression was translated to QGM.
   */
  public XTCxqueryAttributeTest(String attributeName, String typeName, boolean translatedToQgm)
  {
    this(attributeName, typeName);
    this.translatedToQgm= translatedToQgm;
  }
  
  
  /**
   * @see Matchable#clone(CloningContext, boolean)
   */
  public Matchable clone(final CloningContext context, boolean worker)
  {
    return new XTCxqueryAttributeTest(attributeName, typeName, true);
  }

  /**
   * Returns the defined type of this expression.
   * 
   * @return the defined type of this expression.
   */
  @Override
  public XTCxqueryType getDefinedType()
  {
    return new XTCxqueryItemType(2);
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
    // A type name is reported through the diagnostics manager rather than stripped; the expression
    // is still returned unchanged.
    if (this.typeName!=null)
    {
      // Testing an attribute by its type is not supported yet.
      XTCdiagMgr.addException(25, 899,
                             "Testing an attribute by its type is not implemented yet.");
    }
    return this;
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
  public boolean evaluate(XTCdbNode dbNode)
  {
    // Check for the correct kind of the node
    if (dbNode.getType()!=XTCnode.NODETYPE_ATTRIBUTE)
    {
      return false;
    }
    
    // TODO Check if the type of the attribute matches the type arg of the attribute test.
    // This  is only needed if DTD, XML Schema is supported.
    
    // Now check for the node name. The node name match only if the attribute name
    // is not specified by attribute test or the dbNodes name
    // matches the attribute name specified by attribute test.
    // Also a wildcard like "*" could be interpreted as an any node test.
    if (attributeName!=null)
    {
      // "*" matches every node of type 1 without reading its name.
      if (attributeName.equals("*")) return true;
      
      // The db node is read through its XTCnode view to get the name.
      String dbNodeName= ((XTCnode)dbNode).getName();
      // Names are compared exactly, with case and any prefix as stored.
      if (attributeName.equals(dbNodeName))
      {
        return true;
      }
    }
    else
    {
      // Attribute name test is omitted and therefore match.
      return true;
    }

    // Reached only when a name was given and differs from the node's name.
    return false;
  }
  
  /**
   * @see NodeTest#evaluate(XTCnode)
   */
  public boolean evaluate(XTCnode dbNode)
  {
    // Check for the correct kind of the node
    if (dbNode.getType()!=XTCnode.NODETYPE_ATTRIBUTE)
    {
      return false;
    }
    
    // TODO Check if the type of the attribute matches the type arg of the attribute test.
    // This  is only needed if DTD, XML Schema is supported.
    
    // Now check for the node name. The node name match only if the attribute name
    // is not specified by attribute test or the dbNodes name
    // matches the attribute name specified by attribute test.
    // Also a wildcard like "*" could be interpreted as an any node test.
    if (this.attributeName!=null)
    {
      if (attributeName.equals("*")) return true;
      
      String dbNodeName= dbNode.getName();
      if (attributeName.equals(dbNodeName))
      {
        return true;
      }
    }
    else
    {
      // Attribute name test is omitted and therefore match.
      return true;
    }

    return false;
  }

  
  /**
   * @see Matchable#toString()
   */
  public String toString()
  {
    // The type name is shown only together with a name; a type without a name prints as
    // "attribute()".
    if (attributeName == null)
    {
      return "attribute()";
    }
    else if (typeName == null)
    {
      return "attribute(" + attributeName + ")";
    }
    else
      return "attribute(" + attributeName + ", " + typeName +")";
  }

  
  /**
   * Provides a xml string representation of this attribute node test.
   *
   * @param indentation the indentation used for the xml string representation.
   * @return the xml string representation of this attribute node test.
   */
  @Override
  public String toXmlString(String indentation)
  {
    // <nodeTest type="attributeTest" attributeName="name" typeName="name"/>
    String str= indentation + "<nodeTest type=\"attributeTest\"";
    
    if (attributeName!=null)
    {
      str+= " attributeName=\""+attributeName+"\" ";
    }
    else
    {
      // An omitted name is written as the wildcard, so null and "*" print alike here but differ in
      // equals.
      str+= " attributeName=\"*\" ";
    }
    if (typeName!=null)
    {
      str+= " typeName=\""+typeName+"\"";
    }
    str+= "/>";

    return str;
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

    // Name and type are appended without a separator, so "ab" with type null and "a" with type "b"
    // give the same signature "Aab".
    signature.append("A");
    if (this.attributeName!=null)
    {
      signature.append(this.attributeName);
    }
    if (this.typeName!=null)
    {
      signature.append(typeName);
    }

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

    if (attributeName == null)
    {
      return prefix + newNodeId + " [shape=box,label=\"attribute()\"];\n";
    }
    else
    {
      // The type name is left out of the dot label.
      return prefix + newNodeId + " [shape=box,label=\"attribute(" + attributeName + ")\"];\n";
    }
  }

  
  //-------------------------------------------------------------
  // Helper Functions
  //-------------------------------------------------------------

  public String getAttributeName()
  {
    return this.attributeName;
  }

  public String getTypeName()
  {
    return this.typeName;
  }


  /**
   * Checks if another node test is equal to this node test.
   *
   * @param test the node test to compare against.
   * @return true if the given node test is equal to this node test.
   */
  public boolean equals(NodeTest test)
  {
    // Null and "*" names count as different here even though both match every attribute.
    if (!(test instanceof XTCxqueryAttributeTest)) return false;
    
    XTCxqueryAttributeTest other= (XTCxqueryAttributeTest)test;
    // Check if attribute names match
    if (this.attributeName!=null)
    {
      String str= other.getAttributeName();
      if (str==null)
      {
        return false;
      }
      else
      {
        if (false==str.equals(this.attributeName))
        {
          return false;
        }
      }
    }
    else
    {
      // Both attribute name strings have to be null
      if (other.getAttributeName()!=null)
      {
        return false;
      }
    }
    
    // Check if attribute type names match.
    if (this.typeName!=null)
    {
      // Type names use the same null rule as names: both null or both equal.
      if (false==this.typeName.equals(other.getTypeName()))
      {
        return false;
      }
    }
    else
    {
      // Both type name strings have to be null
      if (other.getTypeName()!=null)
      {
        return false;
      }
    }
    
    return true;
  }

  //--------------------------------------------------------------------
  // Extension Point: Pattern Matching Support
  //--------------------------------------------------------------------

  @Override
  public boolean overlaps(NodeTest test)
  {
    // An attribute test could never match element nodes.
    // Therefore this kind of node tests could not overlap.
    if (test.getPrincipalNodeKind()==1) return false;

    // Check for equal node tests
    if ((test instanceof XTCxqueryAttributeTest) || (test instanceof XTCxqueryNameTest))
    {
      if (this.equals(test)) return true;

      // Both qualified names are extracted the same way so they can be compared as strings.
      String str1= IndexMatchingUtil.getQnameFromNodeTest(this, false);
      String str2= IndexMatchingUtil.getQnameFromNodeTest(test, false);

      // This is the case if no attribute or element names are in the node tests.
      if (str1==null || str2==null) return true;

      // Both names are present here.
      if (str1!=null && str2!=null)
      {
        // A wildcard on either side overlaps every name.
        if (str1.equals("*")) return true;
        if (str2.equals("*")) return true;
        return str1.equals(str2);
      }
    }

    if (test instanceof XTCxqueryAnyKindTest)
    {
      return true;
    }
    return false;
  }

}
