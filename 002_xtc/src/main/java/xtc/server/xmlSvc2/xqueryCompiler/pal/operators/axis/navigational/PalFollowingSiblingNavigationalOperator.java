package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Navigates the following-sibling axis, returning one match per call and resuming from
 * currentNode.
 */
public class PalFollowingSiblingNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

  public PalFollowingSiblingNavigationalOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
    super(context, op);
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
  }

  /**
   * Returns the current tuple. If this operator does not produce tuples, an
   * exception is thrown.
   * 
   * @return the current tuple or null if no more tuples
   */
  @Override
  public PalTuple getNext() throws XTCexception {
    // The provider is asked only while contextItem is null, so each operator instance serves a
    // single context node.
    if (contextItem == null) {
      /*
       * Find the next context item.
       */
      contextItem = contextItemProvider.getContextTuple();
      if (contextItem == null) {
        return null;
      }
      if (contextItem instanceof PalDbDocumentNode) {
        return null;
      }
      if (!(contextItem instanceof XTCnode)) {
        throw new XTCexception("palFollowingSiblingNavigationalOperator [next] cannot navigate on item of type "
            + contextItem.getClass().getSimpleName());
      }

      currentNode = (XTCnode) contextItem;
    }

    if (currentNode == null) {
      return null;
    }

    // The context node itself is never returned; navigation always starts from its next sibling.
    currentNode = nodeMgr.getNextSibling(transaction, currentNode);

    while (currentNode != null) {
      XTCnode value;
      // for nodes of type 2 the value node is tested and delivered
      if (currentNode.getType() == XTCnode.NODETYPE_TEXT) {
        value = nodeMgr.getValue(transaction, currentNode);
      } else {
        value = currentNode;
      }
      // The value node is tested and returned, not the sibling itself, and currentNode keeps the
      // sibling so the scan can continue.
      if (nodeTest.evaluate(value))
        return value;

      currentNode = nodeMgr.getNextSibling(transaction, currentNode);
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

    if (debug) {
      printReturnedTuples();
    }
  }
}
