/*
 * Scans one document's content index and yields the nodes whose indexed content matches an exact
 * key or falls within a key range. The constructor only stores the keys. open() turns them into
 * string bounds and opens a node stream on the index controller, so it must run before getNext()
 * or close(). getNext() pulls one node per call and re-fetches attribute nodes through the node
 * manager. close() releases the stream.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalPlainContentIndexScan
  extends PalAbstractAccessOperator
  implements PalTupleGenerator
{
  //the access descriptor
  private int indexId;
  /**
   * Exact key. Without an upper key, open() turns it into the closed range [key, key].
   */
  private PalItem keyValue;
  /**
   * Lower bound. It is used only when no exact key is given.
   */
  private PalItem lowerKeyValue;
  private PalItem upperKeyValue;
  /**
   * The inclusive flags are handed to the index unchanged, except for an exact key, which is
   * always included; they are not checked against which bounds are set.
   */
  private boolean minInclusive;
  private boolean maxInclusive;

  //state, variables
  private ArrayList<XTCnode> currentPartition;
  private int pos;
  private Locator document;
  private Stream<XTCnode> stream;
  /**
   * Filled in by open(). It stays null when there is neither an upper key nor an exact key, which
   * leaves the upper end of the range open.
   */
  private String upperKey = null;

  public PalPlainContentIndexScan(
    XTCxqueryContext xqueryCtx,
    Locator document,
    int indexId,
    PalItem keyValue,
    PalItem lowerKeyValue,
    PalItem upperKeyValue, 
    boolean minInclusive,
    boolean maxInclusive
  ) throws XTCexception {
    super(xqueryCtx);

    this.document = document;
    this.indexId = indexId;
    this.keyValue = keyValue;
    this.lowerKeyValue = lowerKeyValue;
    this.upperKeyValue = upperKeyValue;
    this.minInclusive = minInclusive;
    this.maxInclusive = maxInclusive;
        

    // sanity checks
    if(keyValue == null && lowerKeyValue == null && upperKeyValue == null) {
      throw new XTCexception("Content index scan requires at least one key.");
    }

    pos = 0;
  }

  public void open() throws XTCexception {
    // An exact key wins over a lower bound. If only an upper key is set, the lower bound passed to
    // the index stays null.
    String key = null;
    if(keyValue != null) {
      key = ((PalAtomic)keyValue).stringValue();
    } else if(lowerKeyValue != null) {
      key = ((PalAtomic)lowerKeyValue).stringValue();
    }

    // Local copies, so the fields keep the caller's flags when an exact key forces both of them to
    // true.
    boolean minInc = minInclusive, maxInc = maxInclusive;
    if(upperKeyValue != null) {
      // An explicit upper key bounds the scan; without one, an exact key also serves as the upper
      // bound and both of its ends are included.
      upperKey = ((PalAtomic)upperKeyValue).stringValue();
    } else if(keyValue != null) {
      upperKey = key;
      minInc = maxInc = true;
    }
    
    try {
      // A DocumentException from the index is rethrown as an XTCexception, the only checked
      // exception the operator interface declares.
      stream = idxMgr.getIndexController().openContentIndex(transaction, document, indexId, key, upperKey, minInc, maxInc, SearchMode.GREATER_OR_EQUAL);
    } catch (DocumentException e) {
      throw new XTCexception(getClass(), e.getMessage(), "Content index open failed.");
    }
  }
    
  public PalTuple getNext() throws XTCexception {
    try {
      // Null marks the end of the stream. The inherited next() counts only non-null results.
      if(!stream.hasNext()) {
        return null;
      }

      XTCnode resultTuple = stream.next();
      // An attribute hit from the index is replaced by the node the node manager returns for the
      // same Dewey ID.
      if(resultTuple.deweyID.isAttribute()) {
        resultTuple = nodeMgr.getNode(transaction, resultTuple.deweyID);
      }
      
      return resultTuple;
    } catch (DocumentException e) {
      throw new XTCexception(getClass(), e.getMessage(), "Content index iterator next failed.");
    }
  }

  /**
   * Needs a prior open(), since the stream is only created there.
   */
  public void close(){
    stream.close();
    // Prints the tuples that the inherited next() recorded while debugging was on.
    if(debug) {
      printReturnedTuples();
    }
  }
  
  // ******************************** GraphViz Output ********************************
  public String toDotString() throws XTCexception {
    // Builds a GraphViz HTML-like label table, with a row for the document and one for each key
    // that is set.
    String title = "Plain Content Idx Scan (" + id + ")";
    String content = getDotTableStart(); 
    content += getDotTableRow(2, new String[]{title});
    content += getDotTableRow(new String[]{"Document:", document.getName()});
    
    if(keyValue != null) {
      content += getDotTableRow(new String[]{"Key: ", keyValue.toString()});
    }

    if(lowerKeyValue != null) {
      content += getDotTableRow(new String[]{"Lower Key: ", lowerKeyValue.toString()});
    }

    if(upperKeyValue != null) {
      content += getDotTableRow(new String[]{"Upper Key: ", upperKeyValue.toString()});
    }

    // TODO: add min and maxinclusive.. need to extend access descriptor for that.

    content += getDotTableEnd();

    // and finally, the node information
    return "node" + id + " [shape=\"box\",label=<" + content + ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
  }
}
