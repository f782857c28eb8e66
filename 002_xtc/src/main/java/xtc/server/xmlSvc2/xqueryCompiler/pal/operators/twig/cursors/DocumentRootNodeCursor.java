package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * 
 * This is an XQuery Plan Operator.
 */
public class DocumentRootNodeCursor extends AbstractTwigOptCursor {
  private static final boolean debug = false;
  private XTCnodeMgr nodeMgr;
  private XTCtransaction transaction;
  private Locator document;
  /**
   * Looked up again on every setToFirst call rather than in the constructor.
   */
  private XTCnode rootNode;
  private final NodeTest nodeTest;
  
  public DocumentRootNodeCursor(XTCxqueryContext context, Locator document,
      NodeTest nodeTest) throws XTCexception {
    super(context);
    this.nodeMgr = context.getNodeMgr();
    this.transaction = context.getTransaction();
    this.document = document;
    this.nodeTest = nodeTest;
  }
  
  @Override
  public void setToFirst() throws XTCexception {
    // Clearing the constraint flag and the consumed flag first lets the cursor be restarted after
    // an earlier run consumed it.
    setFulfillsConstraints(false);
    consumed = false;
    
    // get the document root
    rootNode = nodeMgr.getRootNode(transaction, document);
    // check if passes the node test
    if (nodeTest.evaluate(rootNode)) {
      // found it
      setBegin(rootNode.deweyID);
      // currentNode is set only when the root passes the test; on failure it keeps whatever it
      // held before.
      currentNode = rootNode;
      
    } else {
      // not found
      setConsumed();
    }
  }
  
  @Override
  public void forwardTo(XTCdeweyID id) throws XTCexception {
    // The target id is ignored: whichever id is requested, the one root node is already behind the
    // cursor, so it ends.
    setFulfillsConstraints(false);
    // nothing interesting to do here, because we know there is only 1 node
    
    // this node has been forwared past
    setConsumed();
  }
  
  @Override
  public String toDotString() throws XTCexception {
    
    // Header
    String dotTable = getClass().getSimpleName() + " (" + this.id + ")";
    String dotString = PalAbstractOperator.getDotTableStart()
        + PalAbstractOperator.getDotTableRow(2, new String[] { dotTable });
    
    // Document
    dotString += PalAbstractOperator.getDotTableRow(new String[] {
        "Document: ", (document != null) ? document.toString() : "" });
    
    // Node Test
    dotString += PalAbstractOperator.getDotTableRow(new String[] {
        "Node Test: ", nodeTest.toString() });
    
    // Footer
    dotString += PalAbstractOperator.getDotTableEnd();
    
    // Node properties
    String nodeProperties = "[shape=\"box\",label=<" + dotString + ">"
        + ",color=\"" + DotColorManager.getColor(this) + "\"]";
    
    // The returned line uses the operator id as the graph node name, so ids must be unique within
    // one plan graph.
    return "node" + this.id + " " + nodeProperties + ";\n";
  }
  
}
