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
 * Navigates the following axis of each context node by walking the tree in document order,
 * skipping the context node's own subtree.
 */
public class PalFollowingNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

  private enum NavDir {
    FC, // (first) child
    NS, // next sibling
    PNS,// parent's next sibling
    PPNS// move up to the parent
  };

  private NavDir nextStep;

  public PalFollowingNavigationalOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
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

    // State machine: each pass tries one move; a null result advances the state until a node is
    // found or the walk runs out of ancestors.
    while(cnode == null) {
      if (nextStep == NavDir.FC) {
        cnode = nodeMgr.getFirstChild(transaction, currentNode);
        nextStep = NavDir.NS;
      } else if (nextStep == NavDir.NS) {
        cnode = nodeMgr.getNextSibling(transaction, currentNode);
        nextStep = NavDir.PNS;
      } else if (nextStep == NavDir.PNS) {
        // A null parent means the walk has left the top of the tree, so the axis is exhausted and
        // currentNode becomes null.
        XTCnode parentNode = nodeMgr.getParentNode(transaction, currentNode);
        if(done(parentNode)) {
          currentNode = null;
          return null;
        } else {
          cnode = nodeMgr.getNextSibling(transaction, parentNode);
          nextStep = NavDir.PPNS;
        }
      } else if (nextStep == NavDir.PPNS) {
        // Climbs one level so the next PNS step tries the grandparent's next sibling, repeating up
        // to the root.
        currentNode = nodeMgr.getParentNode(transaction, currentNode);
        if (done(currentNode)) {
          currentNode = null;
          return null;
        } else {
          nextStep = NavDir.PNS;
        }
      }
    }

    // A found node is visited as a subtree root next, so its first child is tried before its
    // siblings.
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
      // A document node has no following nodes, so none are produced for it.
      if (contextItem instanceof PalDbDocumentNode) {
        return null;
      }
      if (!(contextItem instanceof XTCnode)) {
        throw new XTCexception("palChildNavigationalOperator [next] cannot navigate on item of type "
            + contextItem.getClass().getSimpleName());
      }

      this.currentNode = (XTCnode) contextItem;
      // Starting at NS rather than FC skips the context node's descendants, which are not on the
      // following axis.
      nextStep = NavDir.NS;
      this.currentNode = findNextFollowing();

      // Returning here leaves contextItem set, so later calls also return null without asking the
      // provider for another context item.
      if (currentNode == null)
        return null;

      /*
       * Advance to the next candidate in document order before the found node is tested, so that the loop below
       * continues from there.
       */
      XTCnode currentNode = this.currentNode;
      this.currentNode = findNextFollowing();

      if (nodeTest.evaluate(currentNode))
        return getStringNode(currentNode);

    }

    // Also reached after the first match, so later calls continue from the node already advanced
    // to.
    if (currentNode == null)
      return null;

    while (this.currentNode != null) {
      XTCnode currentNode = this.currentNode;
      this.currentNode = findNextFollowing();

      if (nodeTest.evaluate(currentNode))
        return getStringNode(currentNode);
    }

    /*
     * Nothing found.
     */
    return null;
  }

  /*
   * arbitrary class methods
   */

  public boolean done(XTCnode cnode) {
    return cnode == null;
  }

  public XTCnode applyNodeTest(XTCnode cnode) throws XTCexception {
    if (nodeTest.evaluate(cnode))
      return cnode;
    else
      return null;
  }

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
    contextItem = null;
    currentNode = null;

    if (debug) {
      printReturnedTuples();
    }
  }

  /*
   * Accessors
   */

  public NavDir getNextStep() {
    return nextStep;
  }

  public void setNextStep(NavDir nextStep) {
    this.nextStep = nextStep;
  }
}
