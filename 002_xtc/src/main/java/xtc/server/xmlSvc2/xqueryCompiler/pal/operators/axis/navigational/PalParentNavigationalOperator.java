package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalAbstractDbNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Navigates the parent axis; yields at most one node per open and close cycle.
 */
public class PalParentNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {
  private boolean resultDelivered;

  public PalParentNavigationalOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
    super(context, op);
  }

  public PalParentNavigationalOperator(XTCxqueryContext context, NodeTest test, PalTupleGenerator provider) {
    super(context, test, provider);
  }

  /**
   * Return the context tuple generator of this tuple generator. (Operators and
   * tuple generators are very closely interwoven).
   * 
   * @return the context tuple generator, or null if this operator does not
   *         generate tuples
   */
  @Override
  public PalTuple getContextTuple() throws XTCexception {
    return null;
  }

  /**
   * Initialise the operator state in order to produce the output tuples of this
   * operator.
   * 
   * @throws XTCexception
   */
  @Override
  public void open() throws XTCexception {
    contextItem = null;
    currentNode = null;
    resultDelivered = false;
  }

  /**
   * Returns the current tuple. If this operator does not produce tuples, an
   * exception is thrown.
   * 
   * @return the current tuple or null if no more tuples
   */
  @Override
  public PalTuple getNext() throws XTCexception {
    // Set before the provider is asked, so even an empty or failed lookup ends the operator.
    if (resultDelivered)
      return null;

    if (contextItem == null) {
      resultDelivered = true;
      contextItem = contextItemProvider.getContextTuple();
      if (contextItem == null) {
        return null;
      }
      XTCnode parentNode = null;
      try {
        currentNode = (XTCnode) contextItem;
        parentNode = nodeMgr.getParentNode(transaction, currentNode);

        // A type-2 parent is skipped in favour of its own parent, so the returned node is never of
        // type 2.
        if (parentNode != null && parentNode.getType() == XTCnode.NODETYPE_TEXT) {
          parentNode = nodeMgr.getParentNode(transaction, parentNode);
        }

        PalAbstractDbNode node;

        // A node without a parent yields a synthetic document node named after and located by the
        // node's locator.
        if (parentNode == null) {
          // without a parent node, the document itself is the parent
          PalString string = new PalString(currentNode.getLocator().getName());
          node = new PalDbDocumentNode(string, currentNode.getLocator());
        } else {
          node = parentNode;
        }

        if (nodeTest.evaluate(node))
          return node;
        else
          return null;
      } catch (ClassCastException e) {
        if (contextItem instanceof PalDbDocumentNode) {
          // there is no parent
          return null;
        } else {
          throw new XTCexception("PalSelfNavigationalOperator [next] context node has wrong type; found "
              + contextItem.getClass().getSimpleName());
        }
      }
    }

    /*
     * nothing found
     */
    return null;
  }

  /**
   * Finalize this operator. Make sure all the resources are freed up.
   */
  @Override
  public void close() {
    contextItem = null;
    currentNode = null;
    resultDelivered = false;

    if (debug) {
      printReturnedTuples();
    }
  }
}
