/*
 * Joins two tuple streams on the structural relationship between the nodes found at one position
 * of each tuple, using a stack of candidate ancestor tuples. Input A supplies the ancestor
 * candidates, and input B supplies their child, attribute, descendant or descendant-or-self
 * partners; the ancestor, ancestor-or-self and parent axes are handled by swapping the two inputs
 * in the constructor. open fetches one lookahead tuple from each input, and each next call hands
 * out one buffered tuple, refilling the buffer through addNextTuples. addNextTuples merges both
 * streams by node position, assuming each arrives in document order: it pushes A tuples, joins B
 * tuples against the stack in computeJoin and pops finished entries in maintainStack. open must
 * run before next, since it selects the inputs and fetches the first tuples, and close discards
 * all state and closes both inputs.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Stack-tree structural join operator
 */
public class PalStackTreeOperator extends PalAbstractTupleGenerator implements
    PalEagerTupleGenerator {
  /**
   * Wraps a join node in one of three states: a document node held by its Locator, any other node
   * held by its DeweyID, or empty when the join item is neither.
   */
  private class DeweyIDWrapper {
    private XTCdeweyID     deweyID;
    private Locator        locator;

    public DeweyIDWrapper(Locator locator) {
      this.locator = locator;
    }

    public DeweyIDWrapper(XTCdeweyID deweyID) {
      this.deweyID = deweyID;
    }

    /**
     * Creates the empty state, used when the join item is not a node.
     */
    public DeweyIDWrapper() {

    }

    public boolean isDocumentNode() {
      return (locator != null);
    }

    /**
     * Orders wrappers for the merge in addNextTuples. Two non-document nodes compare by DeweyID,
     * an empty wrapper sorts before a non-empty one, and two empty ones are equal. A document node
     * sorts before any non-document wrapper, and two document nodes are equal only when their
     * locator IDs match. Example: a document node against a node with a DeweyID returns -1.
     */
    public int compareTo(DeweyIDWrapper sj) {
      if (!this.isDocumentNode() && !sj.isDocumentNode()) {
        if (!this.isEmpty() && !sj.isEmpty()) {
          return this.getDeweyID().compareTo(sj.getDeweyID());
        } else if (this.isEmpty() && sj.isEmpty()) {
          return 0;
        } else if (this.isEmpty() && !sj.isEmpty()) {
          return -1;
        } else if (!this.isEmpty() && sj.isEmpty()) {
          return 1;
        } else if (this.getLocator().getID() == sj.getLocator().getID()) {
          return 0;
        } else {
          return 1;
        }
      } else if (this.isDocumentNode() && sj.isDocumentNode()
          && this.locator.getID() == sj.getLocator().getID()) {
        return 0;
      } else if (this.isDocumentNode()) {
        return -1;
      } else {
        return 1;
      }
    }

    /**
     * Empty means neither a DeweyID nor a Locator was supplied.
     */
    public boolean isEmpty() {
      return deweyID == null && locator == null;
    }

    private XTCdeweyID getDeweyID() {
      return deweyID;
    }

    public Locator getLocator() {
      return locator;
    }

    /**
     * True for a node directly under sj. Against a document node, that means a node of the same
     * document (DeweyID doc ID equals the locator ID) whose DeweyID level is 0; otherwise the
     * DeweyID child test decides. A document node or an empty wrapper is never a child.
     */
    public boolean isChildOf(DeweyIDWrapper sj) {
      if (this.isDocumentNode() || this.isEmpty() || sj.isEmpty()) {
        return false;
      } else {
        if (sj.isDocumentNode()) {
          if (sj.getLocator().getID() != this.deweyID.getDocID()) {
            return false;
          } else {
            return this.deweyID.getLevel() == 0;
          }
        } else {
          return this.deweyID.isChildOf(sj.getDeweyID());
        }
      }
    }

    /**
     * Attribute ownership exists only between two DeweyID nodes, so a document node or an empty
     * wrapper on either side yields false.
     */
    public boolean isAttributeOf(DeweyIDWrapper sj) {
      if (this.isDocumentNode() || this.isEmpty() || sj.isEmpty() || sj.isDocumentNode()) {
        return false;
      } else {
        return this.deweyID.isAttributeOf(sj.getDeweyID());
      }
    }

    /**
     * Every DeweyID node whose doc ID equals a document node's locator ID counts as that document
     * node's descendant; between two DeweyID nodes the DeweyID test decides.
     */
    public boolean isDescendantOf(DeweyIDWrapper sj) {
      if (this.isDocumentNode() || this.isEmpty() || sj.isEmpty()) {
        return false;
      } else {
        if (sj.isDocumentNode()) {
          return sj.getLocator().getID() == this.deweyID.getDocID();
        } else {
          return this.deweyID.isDescendantOf(sj.getDeweyID());
        }
      }
    }

    /**
     * Unlike isDescendantOf, a document node qualifies against itself when both locator IDs are
     * equal, which lets the descendant-or-self axis match a document node with itself.
     */
    public boolean isDescendantOrSelfOf(DeweyIDWrapper sj) {
      if (this.isEmpty() || sj.isEmpty()) {
        return false;
      } else {
        if (sj.isDocumentNode()) {
          if (this.isDocumentNode() && sj.getLocator().getID() == this.locator.getID()) {
            return true;
          } else {
            return sj.getLocator().getID() == this.deweyID.getDocID();
          }
        } else {
          return this.deweyID.isDescendantOrSelfOf(sj.getDeweyID());
        }
      }
    }

    /**
     * A document node is an ancestor of every DeweyID node of its document, matched by locator ID
     * against the DeweyID's doc ID; nothing is an ancestor of a document node. maintainStack uses
     * this strict test to decide which stack entries stay.
     */
    public boolean isAncestorOf(DeweyIDWrapper sj) {
      if (this.isEmpty() || sj.isEmpty() || sj.isDocumentNode()) {
        return false;
      } else {
        if (this.isDocumentNode()) {
          return this.locator.getID() == sj.getDeweyID().getDocID();
        }
        return this.deweyID.isAncestorOf(sj.getDeweyID());
      }
    }

    /**
     * Mirrors isDescendantOrSelfOf from the other side: a document node is ancestor-or-self of
     * itself (equal locator IDs) and of the nodes in its document, while a DeweyID node is never
     * ancestor-or-self of a document node.
     */
    public boolean isAncestorOrSelfOf(DeweyIDWrapper sj) {
      if (this.isEmpty() || sj.isEmpty()) {
        return false;
      } else {
        if (sj.isDocumentNode()) {
          if (this.isDocumentNode() && sj.getLocator().getID() == this.locator.getID()) {
            return true;
          } else {
            return false;
          }
        } else if (this.isDocumentNode()) {
          return this.locator.getID() == sj.getDeweyID().getDocID();
        } else {
          return this.deweyID.isAncestorOrSelfOf(sj.getDeweyID());
        }
      }
    }

    /**
     * An empty wrapper prints as "()"; otherwise the DeweyID's own text is used.
     */
    @Override
    public String toString() {
      if (this.isEmpty()) {
        return "()";
      } else {
        return this.deweyID.toString();
      }
    }
  }

  /**
   * Forward axis actually evaluated. The constructor replaces reverse axes, so once checkSanity
   * passes this holds child, attribute, descendant or descendant-or-self.
   */
  private int            axis;
  /**
   * Source of the ancestor-candidate tuples; it is either passed to the constructor or chosen from
   * inputOperators in open.
   */
  private PalOperator    operatorA;
  private PalOperator    operatorB;
  /**
   * Outer flags: an unmatched tuple of that input is still emitted, padded with empty sequences
   * for the other side.
   */
  private boolean        inputAisOuter;
  private boolean        inputBisOuter;
  private boolean        returnA;
  private boolean        returnB;
  /**
   * Positions, within A and B tuples, of the items whose nodes are compared.
   */
  private int            joinPosA, joinPosB;
  /**
   * When true, results are gathered in selfLists and inheritLists and released grouped by A entry,
   * ancestors first. When false, they go straight to bufferQueue in the order they are produced.
   */
  private boolean        rtlOrder;
  /**
   * A tuples whose join nodes form a chain: each entry's node is an ancestor-or-self of the node
   * above it, because entries that are not are popped before each push.
   */
  private Stack<PalTuple>         stack;
  /**
   * Finished output tuples waiting to be returned by next.
   */
  private Queue<PalTuple>         bufferQueue;
  /**
   * Parallel to stack: whether the entry at the same index has produced output yet. Semi-joins on
   * A use it to emit each A tuple once, and popping uses it to find unmatched entries.
   */
  private Stack<Boolean> stackPosGeneratedOutput;
  /**
   * Parallel to stack: whether the entry was ever joined in computeJoin; it is read when the entry
   * is popped.
   */
  private Stack<Boolean> stackPosMatched;
  /**
   * Created only when rtlOrder is set in the constructor. Holds one queue per stack entry,
   * collecting the results produced for that entry.
   */
  private Stack<Queue<PalTuple>>   selfLists;
  /**
   * One queue per stack entry, collecting the released results of entries popped from above it;
   * these are kept after that entry's own results.
   */
  private Stack<Queue<PalTuple>>   inheritLists;
  /**
   * Current lookahead tuple of input A, or null once A is exhausted; bTuple plays the same role
   * for B.
   */
  private PalTuple        aTuple;
  private PalTuple        bTuple;
  private int            aTupleSize, bTupleSize;
  /**
   * Set when a reverse axis was mapped to its forward axis; open and generateOutputTuple use it to
   * choose inputs and restore column order.
   */
  private boolean        swapInputOutput;
  /**
   * Whether a semi-join pads the side that is not returned with empty sequences. The constructor
   * taking explicit operators turns it off, so the kept tuple is returned alone.
   */
  private boolean        generateEmtySequences    = true;
  private int            deliveredA               = 0;
  private int            deliveredB               = 0;
  private PalTuple        aBuffer, bBuffer;
  /**
   * Count the non-null tuples read from each input; they are shown on the plan graph edges.
   */
  private long           aInputCount              = 0;
  private long           bInputCount              = 0;

  /**
   * Constructor
   *
   * @param axis
   *          the join axis
   * @param inputAisOuter
   *          true if the table A is an outer table
   * @param inputBisOuter
   *          true if the table B is an outer table
   * @param returnA
   *          true if table A is returned
   * @param returnB
   *          true if table B is returned
   * @param rtlOrder
   *          set to true to get an output stream in document order regarding the
   *          left (output stream A) input
   * @param joinPosA
   *          the join position of table A
   * @param joinPosB
   *          the join position of table B
   * @param aTupleSize
   *          the number of positions of tuples in table A
   * @param bTupleSize
   *          the number of positions of tuples in table B
   * @param operatorA
   *          the operator from which input A originates
   * @param operatorB
   *          the operator from which input B originates
   */
  public PalStackTreeOperator(XTCxqueryContext ctx,
      ArrayList<QgmTupleVariable> tupleVarsToWorkWith,
      int axis, boolean inputAisOuter, boolean inputBisOuter,
      boolean returnA, boolean returnB,
      int joinPosA, int joinPosB, int aTupleSize, int bTupleSize, boolean rtlOrder,
      PalOperator operatorA, PalOperator operatorB) throws XTCexception {

    // Leaves all validation and reverse-axis mapping to the other constructor, then stores the
    // given inputs so that open does not take them from inputOperators.
    this(ctx,tupleVarsToWorkWith,axis,inputAisOuter, inputBisOuter, returnA, returnB,
         joinPosA, joinPosB, aTupleSize, bTupleSize, rtlOrder);
    this.operatorA = operatorA;
    this.operatorB = operatorB;
    this.generateEmtySequences = false;
  }

  /**
   * Constructor
   *
   * @param axis
   *          the join axis
   * @param inputAisOuter
   *          true if the table A is an outer table
   * @param inputBisOuter
   *          true if the table B is an outer table
   * @param returnA
   *          true if table A is returned
   * @param returnB
   *          true if table B is returned
   * @param rtlOrder
   *          set to true to get an output stream in document order regarding the
   *          left (output stream A) input
   * @param joinPosA
   *          the join position of table A
   * @param joinPosB
   *          the join position of table B
   * @param aTupleSize
   *          the number of positions of tuples in table A
   * @param bTupleSize
   *          the number of positions of tuples in table B
   */
  public PalStackTreeOperator(XTCxqueryContext ctx,
      ArrayList<QgmTupleVariable> tupleVarsToWorkWith,
      int axis, boolean inputAisOuter, boolean inputBisOuter,
      boolean returnA, boolean returnB,
      int joinPosA, int joinPosB, int aTupleSize, int bTupleSize, boolean rtlOrder)
      throws XTCexception {
    super(ctx,tupleVarsToWorkWith);

    this.axis = axis;
    this.inputAisOuter = inputAisOuter;
    this.inputBisOuter = inputBisOuter;
    this.returnA = returnA;
    this.returnB = returnB;
    this.joinPosA = joinPosA;
    this.joinPosB = joinPosB;
    this.aTupleSize = aTupleSize;
    this.bTupleSize = bTupleSize;
    this.rtlOrder = rtlOrder;

    // reverse axes are evaluated as their forward counterpart with swapped inputs
    swapInputOutput = false;
    if (axis == XTCxqueryAxisStep.ANCESTOR_STEP) {
      this.axis = XTCxqueryAxisStep.DESCENDANT_STEP;
      swapInputOutput = true;
    }
    if (axis == XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP) {
      this.axis = XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP;
      swapInputOutput = true;
    }
    if (axis == XTCxqueryAxisStep.PARENT_STEP) {
      this.axis = XTCxqueryAxisStep.CHILD_STEP;
      swapInputOutput = true;
    }

    // Every A-side setting trades places with its B-side counterpart and the requested rtlOrder is
    // inverted, matching the swapped input choice in open. Example: ancestor with only returnA set
    // becomes descendant with only returnB set.
    if (swapInputOutput) {
      boolean inputBisOuterTmp = this.inputBisOuter;
      this.inputBisOuter = this.inputAisOuter;
      this.inputAisOuter = inputBisOuterTmp;
      boolean returnBTmp = this.returnB;
      this.returnB = this.returnA;
      this.returnA = returnBTmp;
      int joinPosBTmp = this.joinPosB;
      this.joinPosB = this.joinPosA;
      this.joinPosA = joinPosBTmp;
      int bTupleSizeTmp = this.bTupleSize;
      this.bTupleSize = this.aTupleSize;
      this.aTupleSize = bTupleSizeTmp;
      this.rtlOrder = !rtlOrder;
    }

    bufferQueue = new LinkedList<PalTuple>();
    stack = new Stack<PalTuple>();
    stackPosGeneratedOutput = new Stack<Boolean>();
    stackPosMatched = new Stack<Boolean>();
    // The per-entry result lists exist only for rtlOrder; appendOutputTuple and maintainStack
    // touch them only in that mode.
    if (this.rtlOrder) {
      selfLists = new Stack<Queue<PalTuple>>();
      inheritLists = new Stack<Queue<PalTuple>>();
    }

    // Runs after the swap, so the checks apply to the forward axis and the swapped flags.
    checkSanity();
  }

  /**
   * Throws XTCexception for settings the join cannot serve. These are: any outer flag unless both
   * sides are returned, axes other than the four forward ones, no returned side, and a semi-join
   * whose output order disagrees with the side it keeps. Only A returned requires rtlOrder; only B
   * returned requires it off.
   */
  public void checkSanity() throws XTCexception {
    if ((returnA && returnB) || (!inputAisOuter && !inputBisOuter)) {
      if (!(joinPosA < aTupleSize && joinPosB <= bTupleSize)) {
        throw new XTCexception("The join position has to be smaller than the tuple size");
      }
      if (!(axis == XTCxqueryAxisStep.CHILD_STEP
          || axis == XTCxqueryAxisStep.DESCENDANT_STEP
          || axis == XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP
          || axis == XTCxqueryAxisStep.ATTRIBUTE_STEP)) {
        throw new XTCexception(
            "The stack tree structural join operator only supports child and descendant axes");
      }
      if (!returnA && !returnB) {
        throw new XTCexception("The stack tree operator does not produce any result");
      }
      if ((returnA && !returnB && !rtlOrder) || (!returnA && returnB && rtlOrder)) {
        throw new XTCexception("The output order does not fit the semi-join operator");
      }
    } else {
      throw new XTCexception("Outer structural joins are only possible, when both join partners"
          + " are returned");
    }
  }

  @Override
  public void open() throws XTCexception {
    // When no inputs were passed to the constructor, A is inputOperators[1] and B is
    // inputOperators[0] for forward axes, and the other way round after a swap.
    if (!swapInputOutput) {
      if (operatorA == null && operatorB == null) {
        operatorA = this.inputOperators[1];
        operatorB = this.inputOperators[0];
      }
    } else {
      if (operatorA == null && operatorB == null) {
        operatorA = this.inputOperators[0];
        operatorB = this.inputOperators[1];
      }
    }
    operatorA.open();
    operatorB.open();
    // Prefetches one tuple per input; addNextTuples relies on aTuple and bTuple being current.
    aTuple = nextA();
    bTuple = nextB();
  }

  @Override
  public PalTuple next() throws XTCexception {
    PalTuple tuple;
    // Refills only when empty. A null return means addNextTuples reached the end of the merge with
    // nothing buffered; later calls keep returning null.
    if (bufferQueue.isEmpty()) {
      addNextTuples();
    }
    if (bufferQueue.isEmpty()) {
      return null;
    }
    tuple = bufferQueue.poll();
    if (debug) {
      addTupleForDebugging(tuple);
    }
    return tuple;
  }

  @Override
  public void close() {
    if (debug) {
      printReturnedTuples();
    }
    // Drops lookahead tuples, stacks and buffered results before closing the inputs, so results
    // not yet fetched are discarded.
    aTuple = bTuple = null;
    stack.clear();
    bufferQueue.clear();
    stackPosGeneratedOutput.clear();
    stackPosMatched.clear();
    if (selfLists != null) {
      selfLists.clear();
    }
    if (inheritLists != null) {
      inheritLists.clear();
    }
    if (operatorA != null) {
      operatorA.close();
    }
    if (operatorB != null) {
      operatorB.close();
    }
  }

  /**
   * Runs the merge until at least one result is buffered or the end is reached. Each pass compares
   * the join nodes of the current A and B tuples. A B node earlier than the A node is matched
   * against the stack top. An A tuple with no join node is passed over. An A node that is earlier
   * or equal is pushed once the stack holds only its ancestors.
   */
  private void addNextTuples() throws XTCexception {
    DeweyIDWrapper joinDeweyIDFromA;
    DeweyIDWrapper joinDeweyIDFromB;
    PalTuple tuple = null;

    joinDeweyIDFromA = joinDeweyIDFromB = null;

    while (bufferQueue.isEmpty()) {
      // The merge ends once B is exhausted, or once A is exhausted with nothing left on the stack.
      // Remaining tuples of an outer side are padded and emitted, and maintainStack(null) pops
      // every entry so that unmatched and rtlOrder results are released.
      if ((aTuple == null && stack.isEmpty()) || bTuple == null) {
        if (returnA && inputAisOuter) {
          while (aTuple != null) {
            this.appendOutputTuple(generateOutputTuple(aTuple, generateEmptyTuple(bTupleSize)));
            aTuple = nextA();
          }
        }
        if (returnB && inputBisOuter) {
          while (bTuple != null) {
            this.appendOutputTuple(generateOutputTuple(generateEmptyTuple(aTupleSize), bTuple));
            bTuple = nextB();
          }
        }
        maintainStack(null);
        // The buffer may still be empty here, which next reports as null.
        break;
      }

      if (aTuple != null) {
        joinDeweyIDFromA = getJoinDeweyIDFrom(aTuple, joinPosA);
      } else {
        joinDeweyIDFromA = null;
      }
      // bTuple is non-null here, because a null bTuple left the loop above.
      joinDeweyIDFromB = getJoinDeweyIDFrom(bTuple, joinPosB);
      if (!stack.isEmpty()) {
        tuple = stack.peek();
      } else {
        tuple = null;
      }

      // Handles a B node that precedes the next A node, or any B once A is exhausted; with ordered
      // inputs, every A node before B has already been read.
      if (joinDeweyIDFromA == null || joinDeweyIDFromB.compareTo(joinDeweyIDFromA) < 0) {
        // With an empty stack, B has no partner: a B outer join emits it padded, and B advances.
        if (tuple == null) {
          if (inputBisOuter) {
            bufferQueue.add(generateOutputTuple(generateEmptyTuple(aTupleSize), bTuple));
          }
          bTuple = nextB();
        } else if (checkAxis(getJoinDeweyIDFrom(tuple, joinPosA), joinDeweyIDFromB)) {
          computeJoin(joinDeweyIDFromB, bTuple);
          bTuple = nextB();
        } else if (joinDeweyIDFromB.isDescendantOrSelfOf(getJoinDeweyIDFrom(tuple, joinPosA))) {
          if (inputBisOuter) {
            appendOutputTuple(generateOutputTuple(generateEmptyTuple(aTupleSize), bTuple));
          }
          bTuple = nextB();
        } else {
          // B is outside the top's subtree, so entries that are not ancestors of B are popped, and
          // the loop retries with the same B.
          maintainStack(joinDeweyIDFromB);
        }
      } else if (joinDeweyIDFromA.isEmpty()) {
        if (inputAisOuter) {
          appendOutputTuple(generateOutputTuple(aTuple, generateEmptyTuple(bTupleSize)));
        }
        aTuple = nextA();
      } else if (joinDeweyIDFromB.compareTo(joinDeweyIDFromA) > 0) {
        // A comes first: the stack is trimmed to A's strict ancestors, then A is pushed with
        // cleared flags and, under rtlOrder, with fresh result lists kept at the same depth as the
        // stack.
        if (!stack.isEmpty()
            && !getJoinDeweyIDFrom(tuple, joinPosA).isAncestorOrSelfOf(joinDeweyIDFromA)) {
          maintainStack(joinDeweyIDFromA);
        }
        stack.push(aTuple);
        stackPosGeneratedOutput.push(false);
        stackPosMatched.push(false);
        aTuple = nextA();
        if (rtlOrder) {
          selfLists.push(new LinkedList<PalTuple>());
          inheritLists.push(new LinkedList<PalTuple>());
        }
      } else if (joinDeweyIDFromA.compareTo(joinDeweyIDFromB) == 0) {
        // If B lies within the top's subtree, B is joined when the top satisfies the axis and is
        // then consumed before A is pushed; if B lies outside, the stack is trimmed and the pass
        // restarts. With an empty stack, B is left unread, so the next pass meets it with A itself
        // on top.
        if (tuple != null) {
          if (joinDeweyIDFromB.isDescendantOrSelfOf(getJoinDeweyIDFrom(tuple, joinPosA))) {
            if (!stack.isEmpty()) {
              tuple = stack.peek();
              if (checkAxis(getJoinDeweyIDFrom(tuple, joinPosA), joinDeweyIDFromB)) {
                computeJoin(joinDeweyIDFromB, bTuple);
              }
            }
            bTuple = nextB();
          } else {
            maintainStack(joinDeweyIDFromB);
            // Restarts the pass with the same A and B against the trimmed stack.
            continue;
          }
        }
        if (!stack.isEmpty()
            && !getJoinDeweyIDFrom(tuple, joinPosA).isAncestorOrSelfOf(joinDeweyIDFromA)) {
          maintainStack(joinDeweyIDFromA);
        }
        stack.push(aTuple);
        stackPosGeneratedOutput.push(false);
        stackPosMatched.push(false);
        aTuple = nextA();
        if (rtlOrder) {
          selfLists.push(new LinkedList<PalTuple>());
          inheritLists.push(new LinkedList<PalTuple>());
        }
      }
    }
  }

  /**
   * Emits the pairs of B with stack entries. For child, attribute or a returned A, it walks down
   * from the top while entries satisfy the axis and joins B with that contiguous run. For
   * descendant-type axes returning only B, it joins B with the top alone, so B is emitted once.
   * Example: descendant axis, stack [1, 1.3], B 1.3.5: both match, i ends at -1 and then becomes
   * 0, and both entries join.
   */
  private void computeJoin(DeweyIDWrapper joinDeweyIDFromB, PalTuple bTuple)
      throws XTCexception {
    boolean generatedOutput;
    int i = stack.size() - 1;

    if (axis == XTCxqueryAxisStep.CHILD_STEP
        || axis == XTCxqueryAxisStep.ATTRIBUTE_STEP || returnA
        || (!returnA && !returnB)) {
      while (i >= 0 && checkAxis(getJoinDeweyIDFrom(stack.get(i), joinPosA), joinDeweyIDFromB)) {
        i--;
      }
      // i now indexes the lowest entry of the matching run.
      i += 1;
    }
    for (int m = i; m < stack.size(); m++) {
      generatedOutput = stackPosGeneratedOutput.get(m);
      // With A returned but not B, an entry already emitted is skipped, so each A appears once; a
      // returned B is paired with every matching entry.
      if (returnB || !generatedOutput) {
        // Passing m routes the result into that entry's own list under rtlOrder.
        this.appendOutputTuple(generateOutputTuple(stack.get(m), bTuple), m);
      }
      stackPosGeneratedOutput.set(m, true);
      stackPosMatched.set(m, true);
    }
  }

  /**
   * Pops entries whose node is not a strict ancestor of joinDeweyID, or every entry when it is
   * null. A popped entry that never produced output is emitted padded for an A outer join. Under
   * rtlOrder, its self and inherited lists move, in that order, into the new top's inherited list,
   * or into bufferQueue once the stack empties.
   */
  private void maintainStack(DeweyIDWrapper joinDeweyID) throws XTCexception {
    if (stack.isEmpty()) {
      return;
    }
    PalTuple tuple = stack.peek();
    while (joinDeweyID == null
        || !getJoinDeweyIDFrom(tuple, joinPosA).isAncestorOf(joinDeweyID)) {
      tuple = stack.pop();
      Boolean generatedOutput = stackPosGeneratedOutput.pop();
      Boolean matched = stackPosMatched.pop();
      if (!generatedOutput) {
        if (inputAisOuter) {
          this.appendOutputTuple(generateOutputTuple(tuple, generateEmptyTuple(bTupleSize)));
        } else if (returnA && axis == XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP && matched) {
          if (returnB) {
            this.appendOutputTuple(generateOutputTuple(tuple, tuple));
          } else {
            this.appendOutputTuple(generateOutputTuple(tuple, generateEmptyTuple(bTupleSize)));
          }
        }
      }
      // Lists are popped only after any output of the popped entry was stored, so that output
      // lands in the entry's own self list.
      if (!stack.isEmpty()) {
        if (rtlOrder) {
          Queue<PalTuple> selfList = selfLists.pop();
          Queue<PalTuple> inheritList = inheritLists.pop();
          inheritLists.peek().addAll(selfList);
          inheritLists.peek().addAll(inheritList);
        }
        tuple = stack.peek();
      } else {
        if (rtlOrder) {
          Queue<PalTuple> selfList = selfLists.pop();
          Queue<PalTuple> inheritList = inheritLists.pop();
          bufferQueue.addAll(selfList);
          bufferQueue.addAll(inheritList);
        }
        break;
      }
    }
  }

  private void appendOutputTuple(PalTuple tuple, int pos) {
    // Results go straight to bufferQueue unless rtlOrder is on and some entry is on the stack. A
    // non-negative pos picks that entry's list, and -1 picks the top's.
    if (!rtlOrder || (selfLists != null && selfLists.isEmpty())) {
      bufferQueue.add(tuple);
    } else if (pos >= 0) {
      selfLists.get(pos).add(tuple);
    } else {
      selfLists.peek().add(tuple);
    }
  }

  private void appendOutputTuple(PalTuple tuple) {
    appendOutputTuple(tuple, -1);
  }

  /**
   * Keeps the tuple in aBuffer and counts it when it is non-null.
   */
  private PalTuple nextA() throws XTCexception {
    aBuffer = operatorA.next();
    if (aBuffer != null) {
      aInputCount++;
    }
    return aBuffer;
  }

  private PalTuple nextB() throws XTCexception {
    bBuffer = operatorB.next();
    if (bBuffer != null) {
      bInputCount++;
    }

    return bBuffer;
  }

  /**
   * Builds the wrapper for the item at joinpos. Document nodes are tested first and get a Locator
   * wrapper, other DeweyID nodes get a DeweyID wrapper, and any other item gets an empty wrapper.
   * A ClassCastException raised while reading the item is reported as XTCexception.
   */
  private DeweyIDWrapper getJoinDeweyIDFrom(PalTuple tuple, int joinpos) throws XTCexception {
    try {
      PalItem item = tuple.getTupleItemAtPos(joinpos);
      if (item instanceof PalDbDocumentNode) {
        return new DeweyIDWrapper(((PalDbDocumentNode) item).getLocator());
      } else if (item instanceof XTCdbNode) {
        return new DeweyIDWrapper(((XTCdbNode) item).getDeweyID());
      } else {
        return new DeweyIDWrapper();
      }
    } catch (ClassCastException e) {
      throw new XTCexception("No deweyID found at the specified join position.");
    }
  }

  /**
   * Padding for outer and semi-join rows: a tuple of tupleSize empty sequences. For example, 3
   * gives three empty PalTupleSequence items, and 0 gives a tuple with no items.
   */
  public static PalTuple generateEmptyTuple(int tupleSize) {
    PalItem[] resultTsItems = new PalItem[tupleSize];
    for (int i = 0; i < tupleSize; i++) {
      resultTsItems[i] = new PalTupleSequence();
    }
    return new PalTupleImpl(resultTsItems);
  }

  private PalTuple generateOutputTuple(PalTuple aTuple, PalTuple bTuple) throws XTCexception {
    PalTuple TupleA = aTuple;
    PalTuple TupleB = bTuple;

    // With both sides returned, B's items come first, then A's; after a swap the two are exchanged
    // back. With inputs chosen in open, the result therefore always holds inputOperators[0]'s
    // items before inputOperators[1]'s.
    if (returnA && returnB) {
      if (swapInputOutput) {
        PalTuple buffer = TupleA;
        TupleA = TupleB;
        TupleB = buffer;
      }
      return new PalTupleImpl(TupleB, TupleA);
    } else if (returnA) {
      // A semi-join either returns the kept tuple alone or pads the dropped side, in the slot it
      // would occupy, with empty sequences sized from the tuple passed for that side.
      if (generateEmtySequences) {
        if (!swapInputOutput) {
          return new PalTupleImpl(generateEmptyTuple(TupleB.tupleSize()), TupleA);
        } else {
          return new PalTupleImpl(TupleA, generateEmptyTuple(TupleB.tupleSize()));
        }
      } else {
        return TupleA;
      }
    } else {
      if (generateEmtySequences) {
        if (!swapInputOutput) {
          return new PalTupleImpl(TupleB, generateEmptyTuple(TupleA.tupleSize()));
        } else {
          return new PalTupleImpl(generateEmptyTuple(TupleA.tupleSize()), TupleB);
        }
      } else {
        return TupleB;
      }
    }
  }

  // axis 0: child, 1: attribute, 4: descendant, otherwise descendant-or-self
  private boolean checkAxis(DeweyIDWrapper pA, DeweyIDWrapper pB) {
    // Only child, attribute and descendant are tested explicitly; every other axis falls through
    // to descendant-or-self. pA is the stack-side node and pB the B node, so each test asks
    // whether pB relates to pA.
    if (axis == XTCxqueryAxisStep.CHILD_STEP) {
      return pB.isChildOf(pA);
    } else if (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
      return pB.isAttributeOf(pA);
    } else if (axis == XTCxqueryAxisStep.DESCENDANT_STEP) {
      return pB.isDescendantOf(pA);
    } else {
      return pB.isDescendantOrSelfOf(pA);
    }
  }

  /**
   * Builds a Graphviz DOT node whose HTML-like table label shows axis, join mode, join positions
   * and output order, then appends the input operators' DOT text and labelled edges.
   */
  @Override
  public String toDotString() throws XTCexception {
    String str = "node" + id + " [shape=\"box\",";
    String table = getDotTableStart();
    table += getDotTableRow(2,
        new String[] { "Stack Tree" + " (" + id + ")" });
    table += getDotTableRow(new String[] { "Axis: ",
        XTCxqueryAxisStep.getAxisAsString(axis) });
    // Mode text is "full", "left" or "right" plus "outer" when an outer flag is set, then "left
    // semi" or "right semi" when only one side is returned, ending with "join". Example: both
    // returned with only A outer gives "left outer join".
    String joinMethod = "";
    if (inputAisOuter || inputBisOuter) {
      if (inputAisOuter && inputBisOuter) {
        joinMethod += "full ";
      } else if (inputAisOuter) {
        joinMethod += "left ";
      } else if (inputBisOuter) {
        joinMethod = "right ";
      }
      joinMethod += "outer ";
    }
    if (returnA && returnB) {
    } else if (returnA) {
      joinMethod += "left semi ";
    } else {
      joinMethod += "right semi ";
    }
    joinMethod += "join";
    table += getDotTableRow(new String[] { "Mode: ", joinMethod });
    table += getDotTableRow(new String[] { "Join Pos [left, right]: ",
        joinPosA + ", " + joinPosB });
    String outputOrder;
    if (rtlOrder) {
      outputOrder = "left/right";
    } else {
      outputOrder = "right/left";
    }
    table += getDotTableRow(new String[] { "Output Order: ", outputOrder });

    table += getDotTableEnd();
    str += "label=<" + table + ">,";
    str += "color=\"" + DotColorManager.getColor(this) + "\"];\n";

    // An edge label shows the input's tuple count once any tuple was read, and otherwise just its
    // side name; which operator is called left depends on swapInputOutput.
    if (operatorA != null && operatorB != null) {
      if (!swapInputOutput) {
        str += operatorB.toDotString();
        str += operatorA.toDotString();
        String countA, countB;
        if (aInputCount != 0) {
          countA = "[label=\" #Right: " + aInputCount + "\"]";
        } else {
          countA = "[label=\"right\"]";
        }

        if (bInputCount != 0) {
          countB = "[label=\" #Left: " + bInputCount + "\"]";
        } else {
          countB = "[label=\"left\"]";
        }
        str += "node" + id + " -> node" + operatorB.getId() + countB + ";\n";
        str += "node" + id + " -> node" + operatorA.getId() + countA + ";\n";
      } else {
        str += operatorA.toDotString();
        str += operatorB.toDotString();
        String countA, countB;
        if (aInputCount != 0) {
          countA = "[label=\" #Left: " + aInputCount + "\"]";
        } else {
          countA = "[label=\"left\"]";
        }

        if (bInputCount != 0) {
          countB = "[label=\" #Right: " + bInputCount + "\"]";
        } else {
          countB = "[label=\"right\"]";
        }
        str += "node" + id + " -> node" + operatorA.getId() + countA + ";\n";
        str += "node" + id + " -> node" + operatorB.getId() + countB + ";\n";
      }
    } else {
      // Before open has chosen the inputs, the edges point at inputOperators directly.
      if (!swapInputOutput) {
        str += inputOperators[1].toDotString();
        str += inputOperators[0].toDotString();
        String countA, countB;
        if (bInputCount != 0) {
          countA = "[label=\" #Left: " + bInputCount + "\"]";
        } else {
          countA = "[label=\"left\"]";
        }

        if (aInputCount != 0) {
          countB = "[label=\" #Right: " + aInputCount + "\"]";
        } else {
          countB = "[label=\"right\"]";
        }
        str += "node" + id + " -> node" + inputOperators[1].getId() + countA + ";\n";
        str += "node" + id + " -> node" + inputOperators[0].getId() + countB + ";\n";
      } else {
        str += inputOperators[0].toDotString();
        str += inputOperators[1].toDotString();
        String countA, countB;
        if (aInputCount != 0) {
          countA = "[label=\" #Left: " + aInputCount + "\"]";
        } else {
          countA = "[label=\"left\"]";
        }

        if (bInputCount != 0) {
          countB = "[label=\" #Right: " + bInputCount + "\"]";
        } else {
          countB = "[label=\"right\"]";
        }
        str += "node" + id + " -> node" + inputOperators[0].getId() + countA + ";\n";
        str += "node" + id + " -> node" + inputOperators[1].getId() + countB + ";\n";
      }

    }
    return str;
  }

  /*******************************************
   * GETTER AND SETTER
   *******************************************/

  public int getAxis() {
    return axis;
  }

  public PalOperator getOperatorA() {
    return operatorA;
  }

  public PalOperator getOperatorB() {
    return operatorB;
  }

  public boolean isInputAisOuter() {
    return inputAisOuter;
  }

  public boolean isInputBisOuter() {
    return inputBisOuter;
  }

  public boolean isReturnA() {
    return returnA;
  }

  public boolean isReturnB() {
    return returnB;
  }

  public int getJoinPosA() {
    return joinPosA;
  }

  public int getJoinPosB() {
    return joinPosB;
  }

  public boolean isRtlOrder() {
    return rtlOrder;
  }

  public Stack<PalTuple> getStack() {
    // Returns the live stack itself, so changes made through it affect the running join.
    return stack;
  }

  public Queue<PalTuple> getBufferQueue() {
    return bufferQueue;
  }

  public Stack<Boolean> getStackPosGeneratedOutput() {
    return stackPosGeneratedOutput;
  }

  public Stack<Boolean> getStackPosMatched() {
    return stackPosMatched;
  }

  public Stack<Queue<PalTuple>> getSelfLists() {
    return selfLists;
  }

  public Stack<Queue<PalTuple>> getInheritLists() {
    return inheritLists;
  }

  public PalTuple getATuple() {
    return aTuple;
  }

  public PalTuple getBTuple() {
    return bTuple;
  }

  public int getATupleSize() {
    return aTupleSize;
  }

  public int getBTupleSize() {
    return bTupleSize;
  }

  public boolean isSwapInputOutput() {
    return swapInputOutput;
  }

  public boolean isGenerateEmtySequences() {
    return generateEmtySequences;
  }

  public int getDeliveredA() {
    return deliveredA;
  }

  public int getDeliveredB() {
    return deliveredB;
  }

  public PalTuple getABuffer() {
    return aBuffer;
  }

  public PalTuple getBBuffer() {
    return bBuffer;
  }

  /**
   * Setters assign directly, skipping the reverse-axis mapping, list creation and checkSanity that
   * the constructor performs.
   */
  public void setAxis(int axis) {
    this.axis = axis;
  }

  public void setOperatorA(PalOperator operatorA) {
    this.operatorA = operatorA;
  }

  public void setOperatorB(PalOperator operatorB) {
    this.operatorB = operatorB;
  }

  public void setInputAisOuter(boolean inputAisOuter) {
    this.inputAisOuter = inputAisOuter;
  }

  public void setInputBisOuter(boolean inputBisOuter) {
    this.inputBisOuter = inputBisOuter;
  }

  public void setReturnA(boolean returnA) {
    this.returnA = returnA;
  }

  public void setReturnB(boolean returnB) {
    this.returnB = returnB;
  }

  public void setJoinPosA(int joinPosA) {
    this.joinPosA = joinPosA;
  }

  public void setJoinPosB(int joinPosB) {
    this.joinPosB = joinPosB;
  }

  public void setRtlOrder(boolean rtlOrder) {
    this.rtlOrder = rtlOrder;
  }

  public void setStack(Stack<PalTuple> stack) {
    this.stack = stack;
  }

  public void setBufferQueue(Queue<PalTuple> bufferQueue) {
    this.bufferQueue = bufferQueue;
  }

  public void setStackPosGeneratedOutput(Stack<Boolean> stackPosGeneratedOutput) {
    this.stackPosGeneratedOutput = stackPosGeneratedOutput;
  }

  public void setStackPosMatched(Stack<Boolean> stackPosMatched) {
    this.stackPosMatched = stackPosMatched;
  }

  public void setSelfLists(Stack<Queue<PalTuple>> selfLists) {
    this.selfLists = selfLists;
  }

  public void setInheritLists(Stack<Queue<PalTuple>> inheritLists) {
    this.inheritLists = inheritLists;
  }

  public void setATuple(PalTuple aTuple) {
    this.aTuple = aTuple;
  }

  public void setBTuple(PalTuple bTuple) {
    this.bTuple = bTuple;
  }

  public void setATupleSize(int aTupleSize) {
    this.aTupleSize = aTupleSize;
  }

  public void setBTupleSize(int bTupleSize) {
    this.bTupleSize = bTupleSize;
  }

  public void setSwapInputOutput(boolean swapInputOutput) {
    this.swapInputOutput = swapInputOutput;
  }

  public void setGenerateEmtySequences(boolean generateEmtySequences) {
    this.generateEmtySequences = generateEmtySequences;
  }

  public void setDeliveredA(int deliveredA) {
    this.deliveredA = deliveredA;
  }

  public void setDeliveredB(int deliveredB) {
    this.deliveredB = deliveredB;
  }

  public void setABuffer(PalTuple buffer) {
    this.aBuffer = buffer;
  }

  public void setBBuffer(PalTuple buffer) {
    this.bBuffer = buffer;
  }
}
