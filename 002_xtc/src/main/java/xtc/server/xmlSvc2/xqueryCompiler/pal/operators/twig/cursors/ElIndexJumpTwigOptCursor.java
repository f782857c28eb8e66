/*
 * Walks the element index over elements named nodeName and stops at the first one that also
 * satisfies the optional predicate. forwardTo asks the index for one entry at a time, starting
 * from the given DeweyID. A rejected entry becomes the new exclusive start, so the loop steps past
 * it until a match is found or the index returns nothing, which marks the cursor consumed.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * This is an XQuery Plan Operator. This is a jumping cursor that jumps along
 * the element index. It carefully filters using the optional predicate.
 */

public class ElIndexJumpTwigOptCursor extends TwigOptJumpCursor {
  private String nodeName;
  
  public ElIndexJumpTwigOptCursor(XTCxqueryContext context, Locator document,
      String nodeName, PalExpression predicate) throws XTCexception {
    
    super(context, document, predicate);
    this.nodeName = nodeName;
  }
  
  /**
   * docID is null when reached through the parent's setToFirst(id) or forwardTo(id), and is the
   * root ID from setToFirstByScan; it is handed unchanged to the index scan.
   */
  @Override
  protected void forwardTo(XTCdeweyID id, boolean including, XTCdeweyID docID)
      throws XTCexception {
    boolean found = false;
    XTCdeweyID searchID = id;
    // inc starts as the caller's flag but becomes false after a rejection, so a rejected node is
    // never returned again.
    boolean inc = including;
    
    // Example: the entries are a, b and c, and the predicate rejects a but accepts b. The first
    // pass returns a, which sets searchID to a and inc to false; the second pass returns b and the
    // loop ends.
    while (!found) {
      // Get the nodes
      ArrayList nodes = indexManager.getElIdxScanPartition(transaction, docID,
          searchID, null, nodeName, null, 1, inc, document);
      // A null or empty result means no entry lies beyond searchID.
      if (nodes != null && nodes.size() > 0) {
        // Get the node
        currentNode = (XTCnode) nodes.get(0);
        if (predicate == null
            || predicate.evaluate(context, currentNode).booleanValue()) {
          found = true;
        } else {
          searchID = currentNode.deweyID;
          inc = false;
        }
      } else {
        // this cursor is done
        setConsumed();
        return;
      }
    }
    
    // This line is only reached after a match, so currentNode is the accepted node.
    setBegin(currentNode.deweyID);
  }
  
  @Override
  public String toDotString() throws XTCexception {
    
    // Header
    String dotTable = "Jumping Twig Opt Cursor (" + this.id + ")";
    String dotString = PalAbstractOperator.getDotTableStart()
        + PalAbstractOperator.getDotTableRow(2, new String[] { dotTable });
    
    // Index Name
    dotString += PalAbstractOperator.getDotTableRow(new String[] {
        "Access on:", "element index" });
    
    // Name Test
    dotString += PalAbstractOperator.getDotTableRow(new String[] { "Name test:",
        nodeName });
    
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
