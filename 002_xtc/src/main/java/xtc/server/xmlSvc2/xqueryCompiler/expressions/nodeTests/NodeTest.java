package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

/**
 * A node test is an expression that matches nodes in an XDM instance according
 * to the rules of kind tests, name tests, any kind tests, the any name test, or
 * combinations of these.
 *
 */
public interface NodeTest extends XTCxqueryExpression
{  
  /**
   * Sets the principal node kind of nodes that this node test could match
   * against.
   * Xquery defines that:
   *      <ul><li>the principal node kind for an axis is element</li>
   *          <li>the principal node kind for attribute axis is attribute</li>
   *          <li>the principal node kind for namespace axis is namespace</li>
   *      </ul>
   * Therefore the principal node kind of a node test depends on the
   * axis the node test is applied to.
   *
   * @param nodeKind the principal node kind specification to set.
   */
  public void setPrincipalNodeKind(byte nodeKind);

  /**
   * Returns the principal node kind of nodes that this node test could match
   * against.
   * Xquery defines that:
   *      <ul><li>the principal node kind for an axis is element</li>
   *          <li>the principal node kind for attribute axis is attribute</li>
   *          <li>the principal node kind for namespace axis is namespace</li>
   *      </ul>
   * Therefore this function returns for a node test its principal node kind depending on the
   * axis the node test is applied to.
   *
   * @return the principal node kind this node test could match against.
   */
  public byte getPrincipalNodeKind();

  /**
   * Evaluates if the given node matches the node test.
   *
   * @param node against which this node test should match.
   * @return true if the given node matches the node test, false otherwise.
   * @throws XTCexception if check for matching node failed.
   */
  public boolean evaluate(XTCdbNode node) throws XTCexception;

  /**
   * Evaluates if the given node matches the node test.
   *
   * @param node against which this node test should match.
   * @return true if the given node matches the node test, false otherwise.
   * @throws XTCexception if check for matching node failed.
   */
  public boolean evaluate(XTCnode node) throws XTCexception;

  /**
   * Provides a xml string representation of this node test.
   *
   * @param prefix the prefix which will be added before the string representation.
   * @return Returns the xml string representation of this node test.
   */
  public String toXmlString(String prefix);
  
  /**
   * Generates a dot visualization fragment for the common subquery analysis.
   *
   * @param prefix the prefix before the current line of the generated dot string representation.
   * @param context mutable dot generation data.
   * @return the dot visualization fragment of the current expression.
   */
  public String toDotString(String prefix, DotTranslationContext context);
  
  /**
   * Returns the signature of this expression, which is used to discover
   * equal nodes that access an index to return nodes from it.
   * Two node tests are equal if they will have the same signature.
   *
   * @return the signature of this expression in a normalized form.
   * @throws XTCexception if an xtc error occurred.
   */
  public StringBuilder getSignature() throws XTCexception;

  
  /**
   * Checks if this node test is equal to the given one.
   *
   * @param test the node test to compare with.
   * @return true if both node tests are equals, false otherwise.
   */
  public boolean equals(NodeTest test);

  /**
   * Checks if this node test overlaps the given one. This means they will match some common nodes.
   *
   * @param test the node test to overlap with.
   * @return true if same nodes are matched by both node tests, false otherwise.
   */
  public boolean overlaps(NodeTest test);

}
