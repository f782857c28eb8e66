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
 * Navigates the preceding-sibling axis by scanning forward from the parent's first child up to the
 * context node.
 */
public class PalPrecedingSiblingNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

  private XTCnode borderNode;

  public PalPrecedingSiblingNavigationalOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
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
      borderNode = (XTCnode) contextItem;

      /*
       * By acquiring the parent, we position ourselves at the first child of borderNode's parent (i.e.
       * borderNode's first sibling node). We now traverse from this point on finding the preceding siblings.
       */
      XTCnode parentNode = nodeMgr.getParentNode(transaction, borderNode);
      // A parentless node has no siblings, so nothing is produced.
      if (parentNode == null) {
        return null;
      }

      currentNode = nodeMgr.getFirstChild(transaction, parentNode);

      // If the context node is itself the first child, there are no preceding siblings.
      if (currentNode == null || currentNode.getDeweyID().equals(borderNode.getDeweyID())) {
        return null;
      }
      // The first child is treated like later siblings: for type 2 its value node is tested and
      // delivered.
      XTCnode firstValue = (currentNode.getType() == XTCnode.NODETYPE_TEXT) ? nodeMgr.getValue(transaction, currentNode) : currentNode;
      if (nodeTest.evaluate(firstValue))
        return firstValue;

    }

    if (currentNode == null) {
      return null;
    }

    // Also reached after the first child was rejected, so the scan moves on to its next sibling.
    currentNode = nodeMgr.getNextSibling(transaction, currentNode);

    while (currentNode != null) {
      // Siblings are compared with the context node by DeweyID; reaching it ends the axis.
      if (currentNode.getDeweyID().equals(borderNode.getDeweyID()))
        return null;

      XTCnode value;
      // for nodes of type 2 the value node is tested and delivered
      if (currentNode.getType() == XTCnode.NODETYPE_TEXT) {
        value = nodeMgr.getValue(transaction, currentNode);
      } else {
        value = currentNode;
      }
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
    borderNode = null;

    if (debug) {
      printReturnedTuples();
    }
  }
}
