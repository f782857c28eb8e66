package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Class representing the document kind test.
 *
 */
public class XTCxqueryDocumentTest extends XTCxqueryKindTest implements NodeTest
{
  private XTCxqueryElementTest  elementTest= null;
  private XTCxquerySchemaElementTest schemaElementTest= null;

  /**
   * Construct a document node test that does not have element or schema element test specified.
   */
  public XTCxqueryDocumentTest()
  {
  }
  
  /**
   * Creates a document test with element test and/or schema element.
   * If both element test and schema element are null then an ordinary document test is created.
   *
   * @param elementTest optional element that is nested by the document.
   * @param schemaElementTest optional schemaelement that is nested by the document.
   */
  public XTCxqueryDocumentTest(XTCxqueryElementTest elementTest, XTCxquerySchemaElementTest schemaElementTest)
  {
    // Only this constructor marks the test as already translated to QGM; the no-argument one
    // leaves the inherited default.
    this.translatedToQgm= true;
    
    this.elementTest= elementTest;
    if (elementTest!=null)
    {
      // The nested tests are given this test as parent so that they point back to their owner.
      elementTest.setParent(this);
    }
    
    this.schemaElementTest= schemaElementTest;
    if (schemaElementTest!=null)
    {
      schemaElementTest.setParent(this);
    }
  }

  
  /**
   * @see Matchable#clone(CloningContext, boolean)
   */
  public Matchable clone(final CloningContext context, boolean worker) throws XTCexception
  {
    if (elementTest==null && schemaElementTest==null)
    {
      // Both nested tests are null here, so the copy is a plain document test.
      return new XTCxqueryDocumentTest(elementTest, schemaElementTest);
    }

    if (elementTest==null)
    {
      // Only the present nested test is cloned; the absent one is passed on as null.
      XTCxquerySchemaElementTest cSchemaElementTest= (XTCxquerySchemaElementTest)schemaElementTest.clone(context, worker);
      return new XTCxqueryDocumentTest(elementTest, cSchemaElementTest);
    }

    if (schemaElementTest==null)
    {
      XTCxqueryElementTest cElementTest= (XTCxqueryElementTest)elementTest.clone(context, worker);
      return new XTCxqueryDocumentTest(cElementTest, schemaElementTest);
    }

    // Clone both the element test and the schema element test
    XTCxqueryElementTest cElementTest= (XTCxqueryElementTest)elementTest.clone(context, worker);
    XTCxquerySchemaElementTest cSchemaElementTest= (XTCxquerySchemaElementTest)schemaElementTest.clone(context, worker);
    return new XTCxqueryDocumentTest(cElementTest, cSchemaElementTest);
  }

  /**
   * Sets the optional element test which matches elements nested in this document.
   *
   * @param elementTest optional element test.
   */
  public void setElementTest(final XTCxqueryElementTest elementTest)
  {
    // Passing null throws a NullPointerException before the field is set.
    elementTest.setParent(this);
    this.elementTest = elementTest;
  }

  /**
   * Sets the optional schema element test which matches elements nested in this document.
   *
   * @param schemaElementTest optional schema element test.
   */
  public void setSchemaElementTest(final XTCxquerySchemaElementTest schemaElementTest)
  {
    schemaElementTest.setParent(this);
    this.schemaElementTest = schemaElementTest;
  }

  /**
   * Returns the defined type of this expression.
   * 
   * @return the defined type of this expression.
   */
  @Override
  public XTCxqueryType getDefinedType()
  {
    return new XTCxqueryItemType(1);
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
    // Nested element or schema element tests are reported through the diagnostics manager, and the
    // expression is returned unchanged.
    if (this.elementTest!=null || schemaElementTest!=null)
    {
      // The document test having element test or schema element test is not supported yet.
      XTCdiagMgr.addException(25, 899,
          "The docuement test with element or schema element is not implemented yet.");
    }
    return this;
  }  
  
  /**
   * Returns the static type of this expression.
   * 
   * @return the static type of this expression.
   * @throws XTCexception if a XTC error occurred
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
    //FIXME: Implement the inner element test and schema element test matching
    return dbNode.getType() == XTCnode.NODETYPE_DOCUMENT;
  }
  
  /**
   * @see NodeTest#evaluate(XTCnode)
   */
  public boolean evaluate(XTCnode dbNode)
  {
    //FIXME: Implement the inner element test and schema element test matching
    return false;
  }

  
  /**
   * @see Matchable#toString()
   */
  public String toString()
  {
    String text="document-node(";
    if (elementTest!=null)
    {
      // Both nested tests are joined with no separator when both are present.
      text+= elementTest.toString();
    }
    if (schemaElementTest!=null)
    {
      text+= schemaElementTest.toString();
    }
    text+= ")";
    return text;
  }


  /**
   * Provides a xml string representation of this document node test.
   *
   * @param indentation the indentation used for the xml string representation.
   * @return the xml string representation of this document node test.
   */
  @Override
  public String toXmlString(String indentation)
  {
    return indentation + "<nodeTest type=\"documentTest\"/>";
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

    // All document tests share the signature "O", whatever nested tests they hold.
    signature.append("O");
    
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

    return prefix + newNodeId + " [shape=box,label=\"document()\"];\n";
  }

  //-------------------------------------------------------------------
  // Helper Methods
  //-------------------------------------------------------------------

  /**
   * Checks if another node test is equal to this node test.
   *
   * @param test the node test to compare against.
   * @return true if the given node test is equal to this node test.
   */
  public boolean equals(NodeTest test)
  {
    if (!(test instanceof XTCxqueryDocumentTest)) return false;

    //FIXME: Implement the comparison of internal node tests.
    return true;
  }

  /**
   * Checks if this node test overlaps the given one. This means they will match some common nodes.
   *
   * @param test the node test to overlap with.
   * @return true if same nodes are matched by both node tests, false otherwise.
   */
  @Override
  public boolean overlaps(NodeTest test)
  {
    if (test instanceof XTCxqueryDocumentTest)
    {
      return this.equals(test);
    }
    if (test instanceof XTCxqueryAnyKindTest)
    {
      // Overlap with an any kind test requires a principal kind other than 1, the kind document
      // tests never match.
      if (test.getPrincipalNodeKind()!=1)
      {
        // Document node tests do not match nodes with principal element node kind.
        // Therefore this test could match the given node test that has another principal node kind.
        return true;
      }
    }
    return false;
  }

}
