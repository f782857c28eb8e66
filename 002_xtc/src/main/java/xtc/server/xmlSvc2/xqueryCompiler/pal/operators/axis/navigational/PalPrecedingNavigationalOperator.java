package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Navigates the preceding axis by scanning the whole document from the root in document order and
 * stopping at the context node.
 */
public class PalPrecedingNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

  private enum NavDir {
    FC, // (first) child
    NS, // next sibling
    PNS,// parent's next sibling
    PPNS// move up to the parent
  };

  private NavDir nextStep;
  private XTCnode boundaryNode;

  public PalPrecedingNavigationalOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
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
    nextStep = NavDir.FC;
    contextItem = null;
    currentNode = null;
  }

  /*
   * NavDir implementation
   */

  private XTCnode findNextFollowing() throws XTCexception {
    XTCnode cnode = null;

    // Same state machine as the following-axis walk, but done() also treats the boundary node as
    // the end.
    while(cnode == null) {
      if (nextStep == NavDir.FC) {
        cnode = nodeMgr.getFirstChild(transaction, currentNode);
        nextStep = NavDir.NS;
      } else if (nextStep == NavDir.NS) {
        cnode = nodeMgr.getNextSibling(transaction, currentNode);
        nextStep = NavDir.PNS;
      } else if (nextStep == NavDir.PNS) {
        XTCnode parentNode = nodeMgr.getParentNode(transaction, currentNode);
        if(done(parentNode)) {
          currentNode = null;
          return null;
        } else {
          cnode = nodeMgr.getNextSibling(transaction, parentNode);
          nextStep = NavDir.PPNS;
        }
      } else if (nextStep == NavDir.PPNS) {
        currentNode = nodeMgr.getParentNode(transaction, currentNode);
        if (done(currentNode)) {
          currentNode = null;
          return null;
        } else {
          nextStep = NavDir.PNS;
        }
      }
    }

    nextStep = NavDir.FC;
    return cnode;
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
        throw new XTCexception("PalPrecedingNavigationalOperator [next] cannot navigate on item of type "
            + contextItem.getClass().getSimpleName());
      }

      // The context node becomes the boundary; the scan starts at the document root, so the cost
      // grows with the nodes before the boundary.
      boundaryNode = (XTCnode) contextItem;
      currentNode = nodeMgr.getRootNode(transaction, boundaryNode.getLocator());
      if (currentNode == null)
        throw new XTCexception("PalPrecedingNavigationalOperator [next] could not find root node of document.");

    }

    if (currentNode == null)
      return null;

    while (this.currentNode != null) {
      XTCnode currentNode = this.currentNode;
      this.currentNode = findNextFollowing();
      // Reaching the boundary ends the scan after this candidate, since nodes after it are not
      // preceding.
      if (done(this.currentNode))
        this.currentNode = null;
      // Ancestors of the context node come before it in document order but are excluded from the
      // preceding axis.
      if (currentNode.getDeweyID().isAncestorOf(boundaryNode.getDeweyID()))
        continue;
      if (nodeTest.evaluate(currentNode))
        return getStringNode(currentNode);
    }

    /*
     * Nothing found.
     */
    return null;
  }

  /*
   * class methods
   */

  public boolean done(XTCnode cnode) throws XTCexception {
    // Ends the walk both on a missing node and on arriving at the boundary, compared by DeweyID.
    return cnode == null || cnode.getDeweyID().equals(boundaryNode.getDeweyID());
  }

  /**
   * Nodes of type 2 are replaced by their value node; other nodes are returned unchanged.
   */
  public XTCdbNode getStringNode(XTCdbNode node) throws XTCexception {
    if (node == null) {
      return null;
    } else if (node.getType() == XTCnode.NODETYPE_TEXT) {
      return nodeMgr.getValue(transaction, (XTCnode) node);
    } else {
      return node;
    }
  }

  /**
   * Finalize this operator. Make sure all the resources are freed up.
   */
  @Override
  public void close() {
    nextStep = NavDir.FC;
    boundaryNode = null;
    contextItem = null;
    currentNode = null;

    if (debug) {
      printReturnedTuples();
    }
  }
}
