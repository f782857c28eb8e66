/*
 * Scans an element index for children of the context node's parent that carry the node test's
 * name, handing out one per getNext call. The first call pulls one context item, checks the test
 * kind, derives the name and takes the parent DeweyID. It builds a child-step extended test on
 * that parent and fetches the first partition of up to 1000 nodes, bounded by the parent and the
 * context node. Later calls step through the cached list and, once it is used up, fetch the next
 * partition continuing after the last node's DeweyID. parentID is kept across calls because each
 * follow-up fetch needs it again.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalPrecedingSiblingElIdxScanOperator extends PalAbstractAxisAccessOperator implements PalOperator {
  /**
   * Parent of the context node; set on the first call and reused for every follow-up partition
   * request.
   */
  private XTCdeweyID parentID;
  private String name;
  private ArrayList<XTCnode> result = null;
  /**
   * Index of the last delivered entry in result; -1 until the first delivery.
   */
  private int pos = -1;
  public PalPrecedingSiblingElIdxScanOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
    super(context, op);
  }

  public PalPrecedingSiblingElIdxScanOperator(XTCxqueryContext context, NodeTest test, PalTupleGenerator generator) {
    super(context, test, generator);
  }

  public void open() throws XTCexception {
    contextItem = null;
    currentNode = null;
  }
  
  public void close() {
    parentID = null; 
    contextItem = null;
    currentNode = null;
    result = null;
    pos = -1;
    if (debug) printReturnedTuples();
  }

  public PalTuple getNext() throws XTCexception {
    // step 1: get contextItem
    if (contextItem == null) {
      // A single context item is read per open; later calls find contextItem set and go straight
      // to delivery.
      contextItem = contextItemProvider.getContextTuple();
      if (contextItem == null) return null;
      // TEST: test must be a name test
      if (!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryElementTest))
        throw new XTCexception("PalFollowingElIdxScanOperator [next] cannot evaluate this operator for other test than name test; found "
            + nodeTest.getClass().getSimpleName());
      // TEST: get name from nodetest and validate it
      name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, true);
      // the document node as context has no siblings
      if (contextItem instanceof PalDbDocumentNode) return null;
      if (!(contextItem instanceof XTCnode))
        throw new XTCexception("palFollowingSiblingNavigationalOperator [next] cannot navigate on item of type "
            + contextItem.getClass().getSimpleName());
      else currentNode = (XTCnode)contextItem;
      //get the parent of the contextnode
      parentID = currentNode.getDeweyID().getParentDeweyID();
      // When the context node's DeweyID yields no parent, there is nothing to scan and no result
      // is produced.
      if (parentID == null) return null;
      // create node test instance
      extendedNodeTest = new PalExtendedNodeTest(parentID, XTCxqueryAxisStep.CHILD_STEP, null);
      // get children of parent node
      result = idxMgr.getElIdxScanPartition(transaction, parentID, parentID, currentNode.getDeweyID(), name, extendedNodeTest, 1000,
          false, currentNode.getLocator());
      // An empty first partition ends the scan without delivering anything.
      if (result == null || result.isEmpty()) return null;
      
    }
    // step 2: deliver result, fetching the next partition when the current one is exhausted
    pos++;
    // Once pos passes the last cached entry, the index is asked for the next partition starting
    // after that entry's DeweyID, and pos restarts at 0.
    if (pos >= result.size()) {
      result = idxMgr.getElIdxScanPartition(transaction, parentID, result.get(result.size() - 1).getDeweyID(), currentNode.getDeweyID(), name,
          extendedNodeTest, 1000, false, currentNode.getLocator());
      pos = 0;
      if (result == null || result.isEmpty()) return null;
    }
    return result.get(pos);
  }
  
  /**
   * accessor for the elementname of the precedingsiblingsscan
   * 
   * @return name
   */
  public String getName() {
    // Returns the name derived from the node test on the first getNext, or whatever setName stored
    // before that.
    return this.name;
  }

  /**
   * method to set the element name for nodeTest
   * @param name name of the element
   */
  public void setName(String name) {
    // A value set here is replaced on the first getNext, which derives the name from the node test
    // again.
    this.name = name;
  }
}
