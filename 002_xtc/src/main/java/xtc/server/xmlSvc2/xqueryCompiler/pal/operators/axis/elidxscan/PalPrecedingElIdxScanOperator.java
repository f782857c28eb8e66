/*
 * Scans an element index for elements with the node test's name, positioned relative to a context
 * node, and hands them out one per getNext call. The first call pulls one context item, insists on
 * a name or element test, derives the qualified name and builds an ancestor-or-self extended test
 * on the context node's DeweyID. That call fetches the first partition of up to 1000 nodes. Later
 * calls walk the cached list by position and fetch the next partition once it is used up. open and
 * close reset the shared context, node, list and position fields.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan;

import java.util.ArrayList;

import xtc.server.XTCexception;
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

public class PalPrecedingElIdxScanOperator extends PalAbstractAxisAccessOperator implements PalOperator {

  private String name;
  /**
   * Holds the current index partition; pos is the index of the last delivered entry and is -1
   * before the first delivery.
   */
  private ArrayList<XTCnode> result = null;
  private int pos = -1;
    
  public PalPrecedingElIdxScanOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
    super(context, op);
  }

  public PalPrecedingElIdxScanOperator(XTCxqueryContext context, NodeTest test, PalTupleGenerator generator) {
    super(context, test, generator);
  }

  public void open() throws XTCexception {
    contextItem = null;
    currentNode = null;
  }
  
  public void close() {
    contextItem = null;
    currentNode = null;
    result = null;
    pos = -1;
    if (debug) printReturnedTuples();
  }

  public PalTuple getNext() throws XTCexception {
    // step 1: get contextItem
    if (contextItem == null) {
      // Only one context item is fetched per open: once contextItem is set, later calls skip this
      // block and just keep delivering from the partitions.
      contextItem = contextItemProvider.getContextTuple();
      if (contextItem == null) return null;
      // TEST: test must be a name test
      if (!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryElementTest))
        throw new XTCexception("PalChildElIdxScanOperator [next] cannot evaluate this operator for other test than name test; found "
            + nodeTest.getClass().getSimpleName());
      // TEST: get name from nodetest and validate it
      name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, true);
      // the document node as context has no preceding elements
      if (contextItem instanceof PalDbDocumentNode) return null;
      if (!(contextItem instanceof XTCnode))
        throw new XTCexception("PalPrecedingNavigationalOperator [next] cannot navigate on item of type "
            + contextItem.getClass().getSimpleName());
      else currentNode = (XTCnode)contextItem;

      // create node test instance
      extendedNodeTest = new PalExtendedNodeTest(currentNode.getDeweyID(), XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP, null, true);
            
      // get first partition of preceding elements of context node
      result = idxMgr.getElIdxScanPartition(transaction, null, null, currentNode.getDeweyID(), name, extendedNodeTest,
          1000, false, currentNode.getLocator());
      
      // An empty or missing first partition ends the scan at once.
      if (result == null || result.size() == 0) return null;
    }
    // step 2: deliver result, fetching the next partition when the current one is exhausted
    pos++;
    // Example: with a full partition of 1000 nodes, pos runs 0 to 999. At 1000 the next partition
    // is requested with the last node's DeweyID as the continuation point, and pos restarts at 0.
    if (pos >= result.size()) {
      result = idxMgr.getElIdxScanPartition(transaction, null, result.get(result.size() - 1).getDeweyID(),
          currentNode.getDeweyID(), name, extendedNodeTest, 1000, false, currentNode.getLocator());
      pos = 0;
      // An empty follow-up partition means the index holds no more matches.
      if (result == null || result.isEmpty()) {
        return null;
      }
    }
    return result.get(pos);
  }
}
