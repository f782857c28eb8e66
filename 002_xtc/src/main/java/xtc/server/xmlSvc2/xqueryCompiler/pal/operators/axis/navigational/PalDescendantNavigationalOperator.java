/*
 * Walks the subtree under one context node in pre-order, returning each descendant that passes the
 * node test, one per getNext call. With self, the context node is tested and may be returned
 * first. Between calls nextStep says which move to try from this.currentNode: first child, next
 * sibling, the parent's next sibling, or one more level up. done() stops the climb when it reaches
 * subtreeRoot. Text nodes are turned into value nodes by getStringNode before they are returned.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalDescendantNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {
  /**
   * Next move to try from this.currentNode; reset to FC after every successful move so the walk
   * goes down before going sideways.
   */
  private NavDir nextStep;
  /**
   * Node whose subtree is walked; reaching it again while climbing ends the traversal.
   */
  private XTCdbNode subtreeRoot;
  /**
   * True until the first getNext has set up the start position from the context item.
   */
  private boolean firstCall;
  
  private boolean self;
  
  //TODO: carefully check document nodes!
  //TODO: skip deleted nodes
  /**
   * left first child, up to sibling, right sibling, ...,left first child,.. down ...
   */
  private enum NavDir {FC, NS, PNS, PPNS};
  
  public PalDescendantNavigationalOperator(XTCxqueryContext context, QgmAccessOp op, boolean selfAxis) throws XTCexception {
    super(context, op);
    self = selfAxis;
  }

  public PalDescendantNavigationalOperator(XTCxqueryContext context, NodeTest test, boolean selfAxis, XTCdbNode contextNode) {
    super(context, test, null);
    self = selfAxis;
    contextItem = contextNode;
  }
  
  public PalTuple getContextTuple() throws XTCexception {
    return null;
  }  

  public void open() throws XTCexception {
    nextStep = NavDir.FC;
    currentNode = null;
    subtreeRoot = null;
    firstCall = true;
  }

  public void close() {
    nextStep = NavDir.FC;
    contextItem = null;
    currentNode = null;
    subtreeRoot = null;
    if (debug) printReturnedTuples();
  }
  
  //TODO: filter data at first/last child
  public PalTuple getNext() throws XTCexception {
    if (firstCall) { //init of current node and next node
      firstCall = false;
      // Without a provider, the context node passed to the second constructor is kept.
      if (contextItemProvider != null) contextItem = contextItemProvider.getContextTuple();
      if (contextItem == null) return null;
      if (contextItem instanceof PalDbDocumentNode) {
        // For a document node the walk starts on the root element, which the loop then tests like
        // any other descendant.
        this.currentNode = nodeMgr.getRootNode(transaction, ((PalDbDocumentNode)contextItem).getLocator());
        subtreeRoot = (PalDbDocumentNode)contextItem;
        if(self && nodeTest.evaluate(subtreeRoot)) return getStringNode((PalDbDocumentNode)contextItem);
      } else {
        if (contextItem instanceof XTCnode) {
          this.currentNode = (XTCnode)contextItem;
          subtreeRoot = currentNode;
          // The walk starts on the first child, so the context node itself is only a result on the
          // self axis.
          this.currentNode = nodeMgr.getFirstChild(transaction, this.currentNode);
          if(self && nodeTest.evaluate(subtreeRoot)) return getStringNode(subtreeRoot);
        } else {
          throw new XTCexception("palChildNavigationalOperator [next] cannot navigate on item of type "
              + contextItem.getClass().getSimpleName());
        }
      }
    }
    if (this.currentNode == null) return null;
    // Each pass remembers the node it starts on, moves to the next pre-order node, then tests the
    // remembered one, so results trail the navigation by one step.
    while (this.currentNode != null) {
      XTCnode currentNode = this.currentNode;
      XTCnode cnode= null;
      // Example: at leaf c under b under subtree root a, with no siblings, FC and NS find nothing.
      // PNS checks parent b, which is not done, and finds no sibling of b. PPNS climbs to b, then
      // PNS sees parent a is done, so the walk ends with c.
      while(cnode == null){//stepwise pre-order model
        if(nextStep == NavDir.FC){ cnode = nodeMgr.getFirstChild(transaction, this.currentNode);
        nextStep = NavDir.NS; continue;}
        if(nextStep == NavDir.NS){cnode = nodeMgr.getNextSibling(transaction, this.currentNode);
        nextStep = NavDir.PNS; continue;}
        if(nextStep == NavDir.PNS){XTCnode parentNode = nodeMgr.getParentNode(transaction, this.currentNode);
        // On reaching the subtree root the remembered node is the last candidate. It is returned
        // if it passes the test; otherwise null ends the walk.
        if (done(parentNode)){this.currentNode = null; return getStringNode(applyNodeTest(currentNode));}
        cnode = nodeMgr.getNextSibling(transaction, parentNode);
        nextStep = NavDir.PPNS; continue;}
        if(nextStep == NavDir.PPNS){this.currentNode = nodeMgr.getParentNode(transaction, this.currentNode);
        if(done(this.currentNode)) {this.currentNode = null; return getStringNode(applyNodeTest(currentNode));}
        nextStep = NavDir.PNS; continue;}
      }
      this.currentNode = cnode;
      // After moving, the next pass tries to descend first.
      nextStep = NavDir.FC;
      if (nodeTest.evaluate(currentNode)) return getStringNode(currentNode);
    }
    return null;
  }
  
  /**
   * True for null, for a node with the subtree root's DeweyID, or, when the root is a document
   * node, for any node at level 0.
   */
  public boolean done(XTCnode cnode) throws XTCexception{
    if(subtreeRoot.isDocumentNode()){
      if(cnode!=null)
        if(cnode.getDeweyID().getLevel()==0) return true;
    }
    return cnode== null || cnode.getDeweyID().equals(subtreeRoot.getDeweyID());
  }
    
  /**
   * Returns the node if it passes the node test, else null.
   */
  public XTCnode applyNodeTest(XTCnode cnode) throws XTCexception{
    if(nodeTest.evaluate(cnode)){
      return cnode;
    }
    return null;
  }

  /**
   * Text nodes are replaced by the value node from the node manager; null and other nodes pass
   * through unchanged.
   */
  public XTCdbNode getStringNode(XTCdbNode node) throws XTCexception{
    if(node !=null){
      if(node.getType()==XTCnode.NODETYPE_TEXT) return nodeMgr.getValue(transaction, (XTCnode) node);
    }
    return node;
  }
}
