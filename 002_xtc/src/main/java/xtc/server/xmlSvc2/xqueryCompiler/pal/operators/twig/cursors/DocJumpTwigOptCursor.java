package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * This is an XQuery Plan Operator. It is a jumping cursor that jumps down the
 * document to find all elements matching the node test. It carefully filters using the leaf predicates (if any
 * are supplied in the constructor)
 */
public class DocJumpTwigOptCursor extends TwigOptJumpCursor {
  /**
   * Kind-of-node filter handed to every partition scan; it also appears in the dot output.
   */
  private NodeTest nodeTest;
  
  public DocJumpTwigOptCursor(XTCxqueryContext context, Locator document,
      NodeTest nodeTest, PalExpression predicate) throws XTCexception {
    
    super(context, document, predicate);
    this.nodeTest = nodeTest;
  }
  
  /**
   * Finds the next node after, or at when including is set, the given ID that passes the node test
   * and the predicate. If none is left, the cursor is marked consumed.
   */
  @Override
  protected void forwardTo(XTCdeweyID id, boolean including, XTCdeweyID docID)
      throws XTCexception {
    /*
     * this works in basically the same way as an index jump cursor
     */
    
    boolean found = false;
    XTCdeweyID searchID = id;
    boolean inc = including;
    
    // Each round fetches exactly one candidate. A rejected candidate becomes the new start point,
    // so the scan moves forward one node at a time.
    while (!found) {
      // Get the nodes
      ArrayList nodes = nodeMgr.getScanPartition(transaction, document,
          docID, searchID, null, nodeTest, 1, inc, false);
      // A null or empty partition means no later node passes the node test, so the cursor ends
      // here.
      if (nodes != null && nodes.size() > 0) {
        // Get the node
        currentNode = (XTCnode) nodes.get(0);
        // Without a predicate every node that passes the node test is accepted.
        if (predicate == null
            || predicate.evaluate(context, currentNode).booleanValue()) {
          found = true;
        } else {
          // Later rounds must start strictly after the rejected node. Otherwise the inclusive scan
          // would return the same node forever.
          searchID = currentNode.deweyID;
          inc = false;
        }
      } else {
        // this cursor is done
        setConsumed();
        return;
      }
    }
    
    // Reached only after a match, so currentNode holds the accepted node.
    setBegin(currentNode.deweyID);
  }
  
  /**
   * Renders this operator as a Graphviz node with an HTML-like table label.
   */
  @Override
  public String toDotString() throws XTCexception {
    
    // Header
    String dotTable = "Jumping Twig Opt Cursor (" + this.id + ")";
    String dotString = PalAbstractOperator.getDotTableStart()
        + PalAbstractOperator.getDotTableRow(2, new String[] { dotTable });
    
    // Index Name
    dotString += PalAbstractOperator.getDotTableRow(new String[] {
        "Access on:", "document" });
    
    // Node Test Type
    dotString += PalAbstractOperator.getDotTableRow(new String[] {
        "Node tes typet:", nodeTest.getClass().getSimpleName() });
    
    // Node Test
    dotString += PalAbstractOperator.getDotTableRow(new String[] { "Node test:",
        nodeTest.toString() });
    
    // Predicate
    if (predicate != null) {
      dotString += PalAbstractOperator.getDotTableRow(new String[] {
          "Predicate:", predicate.toString() });
    }
    
    // Footer
    dotString += PalAbstractOperator.getDotTableEnd();
    
    // Node properties
    String nodeProperties = "[shape=\"box\",label=<" + dotString + ">" + ",color=\""
    + DotColorManager.getColor(this) + "\"]";
    
    return "node" + this.id + " " + nodeProperties + ";\n";
  }
}
