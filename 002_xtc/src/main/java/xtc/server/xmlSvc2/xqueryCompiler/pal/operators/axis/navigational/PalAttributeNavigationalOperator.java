/*
 * Returns the attributes of one context node that pass the node test, one per getNext call. The
 * first call pulls the context tuple and fetches its whole attribute list from the node manager;
 * pos then advances through that list across calls. A document node as context yields nothing.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalAttributeNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {
  private ArrayList<XTCnode> attributes;
  /**
   * Index of the last examined attribute; -1 after open, so the first test looks at entry 0.
   */
  private int pos;

  public PalAttributeNavigationalOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
    super(context, op);
  }

  public PalAttributeNavigationalOperator(XTCxqueryContext context, NodeTest test, PalTupleGenerator generator) {
    super(context, test, generator);
  }
  
  public PalTuple getContextTuple() throws XTCexception {
    return null;
  }
  
  public void open() throws XTCexception {
    pos = -1;
    attributes = null;
  }
  
  public void close() {
    pos = -1;
    attributes = null;
    if (debug) printReturnedTuples();
  }

  public PalTuple getNext() throws XTCexception {
    if (attributes == null) {
      PalTuple contextTuple = contextItemProvider.getContextTuple();
      if (contextTuple == null) {
        return null;
      }
      if (contextTuple instanceof PalDbDocumentNode) {
        // A document node has no attributes. attributes stays null here, so a further call pulls
        // another context tuple.
        return null;
      } else {
        if (contextTuple instanceof XTCnode) {
          attributes = nodeMgr.getAttributes(transaction, (XTCnode)contextTuple);
        } else {
          throw new XTCexception("palChildNavigationalOperator [next] cannot navigate on item of type "
              + contextTuple.getClass().getSimpleName());
        }
      }
    }
    if (attributes == null) return null;
    // The bound keeps pos + 1 within the list. Example: with 3 attributes, pos steps to 0, 1 and
    // 2, skipping those failing the test, then the loop stops and null is returned.
    while (pos < attributes.size() - 1) {
      pos ++;
      if (nodeTest.evaluate(attributes.get(pos))) {
        return attributes.get(pos);
      } 
    }
    return null;
  }
}
