/*
 * Represents a schema-attribute(name) test that matches no node, because both evaluate methods
 * return false; getDefinedType is null and the rest comes from XTCxqueryKindTest.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxquerySchemaAttributeTest extends XTCxqueryKindTest implements NodeTest
{
  private String name;
  
  public XTCxqueryType getDefinedType()
  {
    return null;
  }
  
  public XTCxquerySchemaAttributeTest(String name)
  {
    this.name = name;
  }
  
  public boolean evaluate(XTCdbNode dbNode)
  {
    return false;
  }
  
  public boolean evaluate(XTCnode cNode)
  {
    return false;
  }
  
  public String toString()
  {
    // A null name prints as schema-attribute(null).
    return "schema-attribute(" +name + ")";
  }
  
  public String toXmlString(String indent)
  {
    // The XML form leaves the name out.
    return indent + "<nodeTest type=\"schemaAttributeTest\"/>";
  }

}
