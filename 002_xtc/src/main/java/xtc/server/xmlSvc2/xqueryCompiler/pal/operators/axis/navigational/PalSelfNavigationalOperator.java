package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Navigates the self axis: the context item is tested and returned unchanged, at most once per
 * open and close cycle.
 */
public class PalSelfNavigationalOperator extends PalAbstractAccessOperator implements PalOperator {

  private NodeTest nodeTest;
  private boolean resultDelivered;

  private PalTupleGenerator contextItemProvider;

  private PalTuple contextItem;

  private XTCdbNode currentNode;

  public PalSelfNavigationalOperator(XTCxqueryContext context, QgmAccessOp op) throws XTCexception {
    super(context);
    this.nodeTest = op.getNodeTest();
    QgmTupleVariable correlatedInput = op.getCorrelatedInput();

    if (correlatedInput == null) {
      throw new XTCexception("PalChildNavigationOperator [init] requires correlated input");
    }

    // The first tuple generator of the correlated input's housing operator supplies the context
    // items.
    contextItemProvider = correlatedInput.getHousingOperator().getTupleGenerators().get(0);
  }

  public PalSelfNavigationalOperator(XTCxqueryContext context, NodeTest test, PalTupleGenerator provider) {
    super(context);
    this.nodeTest = test;
    this.contextItemProvider = provider;
  }

  /**
   * Return the context tuple generator of this tuple generator. (Operators and
   * tuple generators are very closely interwoven).
   * 
   * @return the context tuple generator, or null if this operator does not
   *         generate tuples
   */
  @Override
  public PalTuple getContextTuple() throws XTCexception {
    return null;
  }

  /**
   * Initialise the operator state in order to produce the output tuples of this
   * operator.
   * 
   * @throws XTCexception
   */
  @Override
  public void open() throws XTCexception {
    contextItem = null;
    currentNode = null;
    resultDelivered = false;
  }

  /**
   * Returns the current tuple. If this operator does not produce tuples, an
   * exception is thrown.
   * 
   * @return the current tuple or null if no more tuples
   */
  @Override
  public PalTuple getNext() throws XTCexception {
    if (resultDelivered)
      return null;

    if (contextItem == null) {
      // Marked before the provider is asked, so a second call returns null even if the first
      // produced nothing.
      resultDelivered = true;
      contextItem = contextItemProvider.getContextTuple();
      if (contextItem == null) {
        return null;
      }
      try {
        // Any node type is accepted, including document nodes; non-node items raise an
        // XTCexception with their class name.
        currentNode = (XTCdbNode) contextItem;
      } catch (ClassCastException e) {
        throw new XTCexception("PalSelfNavigationalOperator [next] context node has wrong type; found "
            + contextItem.getClass().getSimpleName());
      }

      if (nodeTest.evaluate(currentNode))
        return currentNode;
      else
        return null;
    }

    /*
     * nothing found
     */
    return null;
  }

  /**
   * Finalize this operator. Make sure all the resources are freed up.
   */
  @Override
  public void close() {
    contextItem = null;
    currentNode = null;
    resultDelivered = false;

    if (debug) {
      printReturnedTuples();
    }
  }
}
