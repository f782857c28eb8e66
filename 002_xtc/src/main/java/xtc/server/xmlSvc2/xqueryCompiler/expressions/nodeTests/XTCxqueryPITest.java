/*
 * Represents a processing-instruction() test with an optional name literal, and its code only
 * prints it: both evaluate methods reject every node and getDefinedType is null. Signature,
 * equality and overlap come from XTCxqueryKindTest.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryPITest extends XTCxqueryKindTest implements NodeTest
{
  private StringLiteral name;
  
  public XTCxqueryType getDefinedType()
  {
    return null;
  }

  public XTCxqueryPITest(StringLiteral name)
  {
    // A given literal is re-parented to this test; null gives the unnamed form.
    if (name != null) name.setParent(this);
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
    if (name == null) return "processing-instruction()";
    return "processing-instruction(" +name.toString() + ")";
  }
  public String toXmlString(String indent)
  {
    if (name != null)
    {
      // The name is written through its toString.
      return indent + "<nodeTest type=\"piTest\" name=\"" +name + "\" />";
    }
    else
    {
      return indent + "<nodeTest type=\"piTest\"/>";
    }
  }
  
}
