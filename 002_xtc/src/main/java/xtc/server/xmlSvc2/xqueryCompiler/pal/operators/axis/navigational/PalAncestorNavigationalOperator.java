/*
 * Climbs from one context node towards the top of its document, returning each ancestor that
 * passes the node test, one per getNext call. With self set, the context node itself is tested and
 * returned first. When the node manager reports no parent, a document node built from the node's
 * locator is the last ancestor tested. Text nodes met as parents are skipped by climbing one more
 * level. currentNode carries the climb position between calls.
 */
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
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalAncestorNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {
  
  private boolean self;
  /**
   * Set only when the context item is a document node and self is on, so that single answer is
   * given once.
   */
  private boolean resultDelivered;
    
  public PalAncestorNavigationalOperator(XTCxqueryContext context, QgmAccessOp op, boolean self) throws XTCexception {
    super(context, op);
    this.self = self;
  }

  public PalAncestorNavigationalOperator(XTCxqueryContext context, NodeTest test, PalTupleGenerator generator, boolean self) {
    super(context, test, generator);
    this.self = self;
  }

  public void open() throws XTCexception {
    contextItem = null;
    currentNode = null;
    resultDelivered = false;
  }
    
    /**
     * Builds a document node for the node's locator, named by the locator's name, to stand as the
     * topmost ancestor.
     */
    private XTCdbNode getDocumentNode(XTCnode cnode) throws XTCexception {
    PalString string = new PalString(cnode.getLocator().getName());
    return new PalDbDocumentNode(string, cnode.getLocator());
  }
    
  public void close() {
    if (debug) printReturnedTuples();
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
      if (contextItem == null) return null;
      // A document node has no ancestors. With self it is tested once; without self, currentNode
      // stays null, so the loop below is skipped and null is returned.
      if (contextItem instanceof PalDbDocumentNode){
        if (self) {
          resultDelivered = true;
          if (nodeTest.evaluate((PalDbDocumentNode) contextItem )){
            return contextItem;
          }
          else return null;
        }
      }
      else if (contextItem instanceof XTCnode){
        currentNode = (XTCnode) contextItem;
        // The context node is returned first on the self axis. currentNode still points at it, so
        // the next call starts climbing from there.
        if (self && nodeTest.evaluate(currentNode)) return currentNode;
      }
      else throw new XTCexception("PalAncestorNavigationalOperator [next] cannot navigate on item of type "
          + contextItem.getClass().getSimpleName());
    }
    while (currentNode != null) {
      XTCdbNode parentNode = nodeMgr.getParentNode(transaction, currentNode); 
      // no parent node: the document node is the topmost ancestor
      if (parentNode == null) parentNode = getDocumentNode(currentNode);
      // A text node as parent is passed over by taking its own parent instead.
      if (parentNode.getType() == XTCnode.NODETYPE_TEXT) parentNode = nodeMgr.getParentNode(transaction, (XTCnode) parentNode);
        try{
           // When the parent is the document node, the cast fails. The catch then clears
           // currentNode so the climb stops after this step, yet the document node is still tested
           // below.
           currentNode = (XTCnode) parentNode;
        }
        catch(java.lang.ClassCastException e){
           if(parentNode instanceof PalDbDocumentNode){
              currentNode = null;
           }
           else throw new XTCexception("PalAncestorNavigationalOp [next] node required for navigation; found " + parentNode.getClass().getSimpleName());
        }
        // Non-matching ancestors keep the loop climbing. Example: for context c in a/b/c with test
        // a, b fails and a is returned. The next call reaches the document node, which fails, and
        // null follows.
        if (nodeTest.evaluate(parentNode)){return parentNode;}
    }
    return null;
  }
}
