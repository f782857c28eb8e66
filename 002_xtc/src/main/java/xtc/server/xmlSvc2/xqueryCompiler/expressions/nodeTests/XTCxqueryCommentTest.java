package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Class representing the comment kind test.
 *
 */
public class XTCxqueryCommentTest extends XTCxqueryKindTest implements NodeTest
{
  /**
   * Returns the defined type of this expression.
   * No defined type is provided for the comment test.
   *
   * @return always null.
   */
  @Override
  public XTCxqueryType getDefinedType()
  {
    // Callers of getDefinedType must handle null for this test.
    return null;
  }

  /**
   * @see Matchable#toString()
   */
  public String toString()
  {
    return "comment()";
  }

  
  /**
   * @see NodeTest#evaluate(XTCdbNode)
   */
  public boolean evaluate(XTCdbNode node)
  {
    //FIXME: evaluate comment test
    return false;
  }
  
  /**
   * @see NodeTest#evaluate(XTCnode)
   */
  public boolean evaluate(XTCnode node)
  {
    //FIXME: evaluate comment test
    return false;
  }
  
  /**
   * Provides a xml string representation of this comment node test.
   *
   * @param indentation the indentation used for the xml string representation.
   * @return the xml string representation of this comment node test.
   */
  @Override
  public String toXmlString(String indentation)
  {
    return indentation + "<nodeTest type=\"commentTest\"/>";
  }
}
