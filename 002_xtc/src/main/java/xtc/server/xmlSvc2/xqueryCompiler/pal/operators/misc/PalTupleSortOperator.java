package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalTupleSortingComparator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * <tt>PalTupleSortOperator</tt> is an operator that sorts the input tuples.
 */
public class PalTupleSortOperator extends PalAbstractOperator implements
    PalTupleGenerator {

  // field getting all the tuples
  private ArrayList<PalTuple> tuples = new ArrayList<PalTuple>();

  private PalTuple lastTuple;

  private boolean alreadySorted;

  private int pos = -1;

  private int[] orderSpecification;

  /**
   * Constructor.<br>
   * <tt>orderSpecification</tt> contains the order of the tuple positions,
   * might be the size of one tuple at maximum.
   */
  public PalTupleSortOperator(final XTCxqueryContext context,
      final PalOperator input, final int[] orderSpecification)
      throws XTCexception {
    super(context, input);
    this.orderSpecification = orderSpecification;
    // The flag starts true and is cleared on the first out-of-order pair, so already sorted input
    // skips the sort.
    this.alreadySorted = true;
  }

  /**
   * This method takes a sequence and saves all its singles into the sortingList
   * and sets the last tuple to be the last single of the tuple.
   * 
   * @param comp comparator used to detect unsorted input
   * @param seq
   */
  private void enqueueForSorting(PalTupleSortingComparator comp,
      PalTupleSequence seq) {

    // Every member of a sequence is enqueued as its own tuple, so a sequence of n tuples adds n
    // entries to the list and is sorted member by member.
    Iterator<PalTuple> tupleIt = seq.iterator();
    while (tupleIt.hasNext()) {
      PalTuple nextTuple = tupleIt.next();
      enqueueForSorting(comp, nextTuple);
    }
  }

  /**
   * Insert a singleton tuple into the sorting list and set last tuple.
   * 
   * @param comp comparator used to detect unsorted input
   * @param tuple
   */
  private void enqueueForSorting(PalTupleSortingComparator comp, PalTuple tuple) {

    // Only adjacent pairs in arrival order are compared, e.g. keys 1,3,2 clear the flag at the
    // pair 3 then 2; once cleared, no further comparisons are made.
    if (this.alreadySorted == true && this.lastTuple != null) {
      if (comp.compare(this.lastTuple, tuple) > 0) {
        this.alreadySorted = false;
      }

    }
    this.lastTuple = tuple;
    this.tuples.add(tuple);

  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#open()
   */
  public void open() throws XTCexception {
    input.open();
    // The input is fully read during open(); next() then only walks the buffered list from index
    // 0.
    this.pos = -1;
    try {
      PalTuple tuple = null;
      PalTupleSortingComparator comparator = new PalTupleSortingComparator(id,
          this.orderSpecification);
      tuple = input.next();

      while (tuple != null) {
        if (tuple instanceof PalTupleSequence) {
          enqueueForSorting(comparator, (PalTupleSequence) tuple);
        } else {
          enqueueForSorting(comparator, tuple);
        }
        // inputCount counts tuples from the input, so a sequence counts once although all its
        // members are enqueued.
        inputCount++;
        tuple = input.next();
      }
      if (!this.alreadySorted) {
        Collections.sort(this.tuples, comparator);
      }
    } catch (ClassCastException e) {
      System.out.println("Operator " + id + " got exception ");
      e.printStackTrace();
      // On a comparison type failure the input is closed before rethrowing, so the operator is not
      // left half open.
      input.close();
      throw new XTCexception(e.toString());
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#next()
   */
  public PalTuple next() throws XTCexception {

    PalTuple result = null;
    this.pos = this.pos + 1;
    if (this.pos >= this.tuples.size()) {
      // reached the end of the array list storing the tuple
      result = null;
    } else {
      result = this.tuples.get(this.pos);
      if (debug) {
        addTupleForDebugging(result);
      }
      // Singleton tuples are unwrapped to their item before they are returned to the consumer.
      if (result.isSingletonTuple()) {
        return result.getSingletonItemFromTuple();
      }
    }
    return result;

  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#close()
   */
  public void close() {
    if (debug) {
      printReturnedTuples();
    }
    this.pos = -1;
    this.lastTuple = null;
    // The flag is left false here, so open() after close() always sorts unless setAlreadySorted()
    // restores it first.
    this.alreadySorted = false;
    this.tuples.clear();
    input.close();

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
    String label;
    String[] s;

    // opening label line
    s = new String[1];
    s[0] = "Tuple Sort " + " (" + String.valueOf(id) + ")";
    dotString = getDotTableStart() + getDotTableRow(2, s);

    // writing label line
    s = new String[2];
    s[0] = "Ordering: ";
    String order = "";
    for (int i = 0; i < this.orderSpecification.length; i++) {
      order = order + orderSpecification[i] + " ";
    }
    s[1] = order;
    label = getDotTableRow(s);

    // ending the label line
    dotString = dotString + label;

    dotString += getDotTableEnd();

    // writing main label
    dotString = "node" + id + " [shape=\"box\",label=<" + dotString
        + ">,color=\""
        + DotColorManager.getColor("PalAbstractAxisOperator") + "\"];\n";

    // adding input operator
    dotString = dotString + input.toDotString();
    String countLabel = "";
    if (inputCount != 0) {
      countLabel = "[label=\"" + " #Input: " + inputCount + "\"]";
    }
    dotString = dotString + "node" + id + " -> node" + input.getId()
        + countLabel + ";\n";

    return dotString;

  }

  /**
   * Note: should never get called.
   */
  public void setInputOperator(final QgmTupleVariable position,
      final PalOperator input) throws XTCexception {
    throw new XTCexception("not allowed on tuple sort operator");
  }

  /**
   * Note: should never get called.
   */
  public PalTuple getContextTuple() throws XTCexception {
    throw new XTCexception("not allowed on tuple sort operator");
  }

  /**
   * Sets the last tuple.
   * 
   * @param lastTuple the lastTuple to set
   */
  public void setLastTuple(PalTuple lastTuple) {
    this.lastTuple = lastTuple;
  }

  /**
   * @param alreadySorted the alreadySorted to set
   */
  public void setAlreadySorted(boolean alreadySorted) {
    this.alreadySorted = alreadySorted;
  }

  /**
   * @param pos the pos to set
   */
  public void setPos(int pos) {
    this.pos = pos;
  }

  /**
   * @param orderSpecification the orderSpecification to set
   */
  public void setOrderSpecification(int[] orderSpecification) {
    this.orderSpecification = orderSpecification;
  }

  /**
   * @return the tuples
   */
  public ArrayList<PalTuple> getTuples() {
    return tuples;
  }

  /**
   * @return the lastTuple
   */
  public PalTuple getLastTuple() {
    return lastTuple;
  }

  /**
   * @return the alreadySorted
   */
  public boolean isAlreadySorted() {
    return alreadySorted;
  }

  /**
   * @return the pos
   */
  public int getPos() {
    return pos;
  }

  /**
   * @return the orderSpecification
   */
  public int[] getOrderSpecification() {
    return orderSpecification;
  }

  /**
   * @param tuples the tuples to set
   */
  public void setTuples(ArrayList<PalTuple> tuples) {
    this.tuples = tuples;
  }


}
