package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * <tt>PalUnionOperator</tt> is the operator for implementing the union.
 */
public class PalUnionOperator extends PalAbstractTupleGenerator implements
    PalOperator {

  private XTCdbNode[] nodes = null;

  private long[] inputCounts;

  public PalUnionOperator(XTCxqueryContext ctx,
      final ArrayList<QgmTupleVariable> inputPositions) throws XTCexception {
    super(ctx, inputPositions);
  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#open()
   */
  public void open() throws XTCexception {
    // The count array is reallocated only when the number of inputs changed, and it is zeroed on
    // every open.
    if (inputCounts == null || inputCounts.length != inputOperators.length) {
      inputCounts = new long[inputOperators.length];
    }
    for (int i = 0; i < inputOperators.length; i++) {
      inputCounts[i] = 0;
    }

    for (int i = 0; i < inputOperators.length; i++) {
      inputOperators[i].open();
    }

    // Each input is read once up front, so nodes[i] always holds the next pending node of input i,
    // or null once that input is exhausted.
    nodes = new XTCdbNode[inputOperators.length];
    for (int i = 0; i < inputOperators.length; i++) {
      nodes[i] = getNode(i);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#next()
   */
  public PalTuple next() throws XTCexception {

    // Inputs are merged by node order, so each input is expected to deliver its nodes already
    // sorted.
    int index = getIndexOfSmallestInput();

    if (index == -1) {
      return null;
    }

    XTCdbNode node = nodes[index];

    maintainNodesArray(node);

    return node;
  }

  /**
   * Returns the index of the input operand from which to return the next item.
   * -1 is returned if the union is done.
   * 
   * @return Current minimum index
   */
  private int getIndexOfSmallestInput() throws XTCexception {
    int i = 0;
    XTCdbNode min = null;
    while (i < nodes.length) {
      if (nodes[i] != null) {
        min = nodes[i];
        break;
      }
      i++;
    }
    // When all pending slots are null, every input is exhausted and the union ends.
    if (i == nodes.length) {
      return -1;
    }
    int minIndex = i;
    i = i + 1;
    while (i < nodes.length) {
      if (nodes[i] != null) {
        // Only a strictly smaller node replaces the minimum, so ties go to the lowest input index.
        if (nodes[i].compareTo(min) < 0) {
          min = nodes[i];
          minIndex = i;
        }
      }
      i++;
    }
    return minIndex;
  }

  /**
   * Makes sure that this operator's nodes array does not contain duplicate
   * nodes.
   * 
   * @param node
   */
  private void maintainNodesArray(final XTCdbNode node) throws XTCexception {
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] != null) {
        // Every input, the chosen one included, is advanced past all nodes not greater than the
        // one returned, which drops duplicates within and across inputs.
        while ((nodes[i] != null) && (nodes[i].compareTo(node) <= 0)) {
          nodes[i] = getNode(i);
        }
      }
    }
  }

  /**
   * Read the next item from operator number <tt>index</tt>.
   * 
   * @param index
   * @return Next item
   * @throws XTCexception
   */
  private XTCdbNode getNode(final int index) throws XTCexception {
    PalTuple item = inputOperators[index].next();
    if (item == null) {
      return null;
    }

    // pipeline monitoring
    inputCounts[index]++;

    // An empty sequence counts as input but is treated like exhaustion, so that input stops
    // contributing.
    if (item.isEmptySequence()) {
      return null;
    }

    // Only one-field tuples holding a node are accepted; anything else throws.
    if (item.tupleSize() != 1) {
      throw new XTCexception(
          "In a union the tuples may only have one field");
    }

    PalItem retVal = item.getTupleItemAtPos(0);

    if (retVal instanceof XTCdbNode) {
      return (XTCdbNode) retVal;
    } else {
      throw new XTCexception("Type error: only nodes can be"
          + " processed by a union operator");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#close()
   */
  public void close() {
    for (int i = 0; i < inputOperators.length; i++) {
      inputOperators[i].close();
    }
    nodes = null;
  }

  /**
   * transform this PAL operator into a String that can be interpreted by the
   * dot tool
   * 
   * @return String representing the operator in Dot format
   * @throws XTCexception
   */
  public String toDotString() throws XTCexception {
    String dotString = "";

    String[] s;

    // opening label line
    s = new String[1];
    s[0] = "Union " + " (" + String.valueOf(id) + ")";
    dotString = getDotTableStart() + getDotTableRow(2, s);

    // ending the label line
    dotString += getDotTableEnd();

    // writing main label
    dotString = "node" + id + " [shape=\"box\",label=<" + dotString
        + ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";

    String countLabel;
    // adding input operator
    for (int i = 0; i < inputOperators.length; i++) {
      if (input != null) {
        countLabel = "";
        if (inputCounts != null && inputCounts[i] != 0) {
          countLabel = "[label=\"" + " #Input: " + inputCounts[i] + "\"]";
        }
        dotString = dotString + inputOperators[i].toDotString();
        dotString = dotString + "node" + id + " -> node"
            + inputOperators[i].getId() + countLabel + ";\n";
      }

    }

    return dotString;
  }

  public XTCdbNode[] getNodes() {
    return nodes;
  }

  public void setNodes(XTCdbNode[] nodes) {
    this.nodes = nodes;
  }
}
