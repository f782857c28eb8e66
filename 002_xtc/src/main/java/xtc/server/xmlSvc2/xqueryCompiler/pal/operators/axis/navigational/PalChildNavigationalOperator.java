/*
 * Returns the children of one context node that pass the node test, one per getNext call. A
 * document node as context yields at most its root element. Any other node starts at its first
 * child and follows next-sibling links, replacing text children by their value nodes before
 * testing. resultDelivered marks that the sequence is finished, so later calls return null
 * straight away.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalChildNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {
  /**
   * Becomes true once no more children can follow, including when there was no context item at
   * all.
   */
  private boolean resultDelivered;

  public PalChildNavigationalOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
    super(context, op);
  }

  public PalTuple getContextTuple() throws XTCexception {
    return null;
  }

  public void open() throws XTCexception {
    contextItem = null;
    currentNode = null;
    resultDelivered = false;
  }

  public void close() {
    contextItem = null;
    currentNode = null;
    resultDelivered = false;
    if (debug) printReturnedTuples();
  }

  public PalTuple getNext() throws XTCexception {
    if (resultDelivered) return null;
    if (contextItem == null) {
      // init step
      contextItem = contextItemProvider.getContextTuple();
      if (contextItem == null) {
        resultDelivered = true;
        return null;
      }
      if (contextItem instanceof PalDbDocumentNode) {
        // For a document node the only child considered is the root element, so the operator
        // finishes after this single test.
        this.currentNode = nodeMgr.getRootNode(transaction, ((PalDbDocumentNode)contextItem).getLocator());
        resultDelivered = true;
        if (nodeTest.evaluate(this.currentNode)) return this.currentNode;
        return null;
      } else {
        if (contextItem instanceof XTCnode) {
          this.currentNode = nodeMgr.getFirstChild(transaction, (XTCnode)contextItem);
        } else {
          throw new XTCexception("palChildNavigationalOperator [next] cannot navigate on item of type "
              + contextItem.getClass().getSimpleName());
        }
      }
    }
    // A context node without children produces nothing.
    if (this.currentNode == null) {
      resultDelivered = true;
      return null;
    }
    while (this.currentNode != null) {
      // this.currentNode moves to the next sibling before the test, so a later call resumes after
      // the node returned now.
      XTCnode currentNode = this.currentNode;
      this.currentNode = nodeMgr.getNextSibling(transaction, this.currentNode);
      if (currentNode.getType() == XTCnode.NODETYPE_TEXT) {
        // A text child is tested and returned as its value node.
        currentNode = nodeMgr.getValue(transaction, currentNode);
      }
      if (nodeTest.evaluate(currentNode)) return currentNode;
    }
    resultDelivered = true;
    return null;
  }
}
