/*
 * Base for kind tests, with defaults that subclasses lacking their own versions inherit: principal
 * node kind 0 until set, an empty signature plus a warning on standard output, overlap with
 * everything, equality with nothing, and seqToItemConversion returning the test itself.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public abstract class XTCxqueryKindTest extends XTCxqueryAbstractExpression implements NodeTest
{
  protected byte principalNodeKind = 0;
  
  public XTCxqueryKindTest()
  {}

  public void setPrincipalNodeKind(byte principalNodeKind)
  {
    this.principalNodeKind = principalNodeKind;
  }
  
  public abstract XTCxqueryType getDefinedType();

  public StringBuilder getSignature() throws XTCexception
  {
    System.out.println("XTCxqueryKindTest [getSignature] warning: kind test " + getClass().getSimpleName() + " not supported yet");
    return new StringBuilder();
  }

  public boolean isSeqToItemConvertible()
  {
    return false;
  }
  
  public QgmOperator seqToItemConversion()
  {
    return this;
  }
  
  /**
   * A subclass that keeps this version is taken to overlap every node test.
   */
  public boolean overlaps(NodeTest nodeTest)
  {
    return true;
  }
  
  public boolean equals(NodeTest nodeTest)
  {
    return false;
  }
  
  public byte getPrincipalNodeKind()
  {
    return principalNodeKind;
  }
}
