package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalLazySelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * <tt>PalTupleAccessOperator</tt> is an operator that access a part of an input
 * tuple.
 */
public class PalTupleAccessOperator extends XTCxqueryAbstractExpression
    implements XTCxqueryExpression, QgmOperator, PalExpression, PalOperator {

  /** operator id */
  int id;

  /** operator id to read from */
  private int inputOperatorPosition;

  /** tuple position of the item to read */
  private int tupleAccessPosition;

  /** tuple position from which the projection mask starts */
  private int projectionMask;

  /**
   * if the tuple generator is a <tt>PalLazySelectTupleGenerator</tt> than the
   * tuple generator needs to open and close properly in order to control the
   * items that are on the generators stack
   */
  private PalLazySelectTupleGenerator tupGen;

  /** used to do a peek() on the operator */
  private PalItem peekItem;

  /**
   * flag indicating wether a result was already delivered or not, to control
   * rather only one or all tuples from a sequence tuple should be delivered
   */
  private boolean resultDelivered;

  private boolean iterate = false;

  private int pos = -1;

  private PalTupleSequence currentSequence;

  private XTCxqueryContext context;

  /**
   * Constructor.
   * 
   * @param context
   * @param inputOperatorPosition
   * @param tupleAccessPosition
   * @param projectionMask
   * @param generator
   * @throws XTCexception
   */
  public PalTupleAccessOperator(final XTCxqueryContext context,
      final int inputOperatorPosition, final int tupleAccessPosition,
      final int projectionMask, final PalTupleGenerator generator)
      throws XTCexception {
    this.inputOperatorPosition = inputOperatorPosition;
    this.tupleAccessPosition = tupleAccessPosition;
    this.projectionMask = projectionMask;
    this.context = context;
    // Only a lazy-select generator is kept; any other generator leaves tupGen null, and then
    // open(), toString() and the lazy paths of evaluate() and next() cannot be used.
    if (generator instanceof PalLazySelectTupleGenerator) {
      tupGen = (PalLazySelectTupleGenerator) generator;
    } else {
      tupGen = null;
    }

    // tupleAccessPosition contains the position of tuple in relative mode, so
    // it must be adjusted
    if ((generator instanceof PalEagerTupleGenerator)
        && (projectionMask != -1)) {
      // With an eager generator the relative position is shifted past the projection start, e.g.
      // mask 3 and relative position 1 read field 4; a mask of -1 means no projection, so no
      // shift.
      this.tupleAccessPosition += projectionMask;
    }

  }

  /**
   * Constructor, used if the input position is -1, when accessing the context
   * item via the projection mask.
   * 
   * @param context
   * @param tupleGenerator
   * @param projectionMask
   */
  public PalTupleAccessOperator(final XTCxqueryContext context,
      final PalTupleGenerator tupleGenerator, final int projectionMask) {
    // An input position of -1 makes evaluate() read the generator's context tuple at the
    // projection mask instead of running an input operator.
    inputOperatorPosition = -1;
    tupleAccessPosition = projectionMask;
    this.projectionMask = projectionMask;
    if (tupleGenerator instanceof PalLazySelectTupleGenerator) {
      tupGen = (PalLazySelectTupleGenerator) tupleGenerator;
    } else {
      tupGen = null;
    }
    this.context = context;

  }

  /**
   * Constructor, used if the tuple access id done via a given tuple position.
   * 
   * @param tuplePosition
   * @param iterate
   */
  public PalTupleAccessOperator(final XTCxqueryContext context,
      final int tuplePosition, final boolean iterate) {
    // Only this constructor assigns an id; the other two leave it at 0 until clone() or a caller
    // copies one in.
    id = context.getPalId();
    inputOperatorPosition = -1;
    tupleAccessPosition = tuplePosition;
    // Mask and access position both start at the given tuple position, so both modes of evaluate()
    // and next() read the same field.
    projectionMask = tuplePosition;
    tupGen = null;
    this.iterate = iterate;
    this.context = context;
  }

  /**
   * Sets the <tt>TupleGenerator</tt> of this operator.
   * 
   * @param tupleGenerator
   */
  public void setTupleGenerator(final PalTupleGenerator tupleGenerator) {
    if (tupleGenerator instanceof PalLazySelectTupleGenerator) {
      tupGen = (PalLazySelectTupleGenerator) tupleGenerator;
    } else {
      tupGen = null;
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#wasTransformed()
   */
  public boolean wasTransformed() {
    return false;
  }

  /**
   * Peeks the current result item. Allows a single item to be read ahead.
   * 
   * @return <tt>PalItem</tt> current result item
   * @throws XTCexception
   */
  public PalItem peek(final XTCxqueryContext context, final PalTuple varTuple)
      throws XTCexception {
    if (peekItem != null) {
      peekItem = null;
    }
    // The item read here is held so that the next evaluate() without a variable tuple returns it
    // instead of pulling a new tuple from the generator.
    peekItem = evaluate(context, varTuple);

    return peekItem;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    if (inputOperatorPosition == -1) {
      // With input position -1 the printed index is the projection mask, and tupGen must be set
      // here.
      return "op" + tupGen.getId() + "[" + projectionMask + "]";
    } else if (tupGen != null) {
      return "op" + tupGen.getId() + "[" + tupleAccessPosition + "]";
    } else {
      return "in[" + tupleAccessPosition + "]";
    }
  }

  /**
   * Perform a lazy, instead of eager evaluation, as described in
   * {@link xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression}.
   * 
   * @param context
   * @param varTuple
   * @return <tt>PalItem</tt> resulting item
   */
  public PalItem evaluate(final XTCxqueryContext context,
      final PalTuple varTuple) throws XTCexception {
    // resulting item
    PalItem item;

    // tuple access with projection mask, read it from the context item
    if (inputOperatorPosition == -1) {
      item = tupGen.getContextTuple().getTupleItemAtPos(projectionMask);

      return item;
    } else {

      // test, if the variable tuple was delivered and we have a non sequence
      // operator
      if (varTuple != null) {
        // A given variable tuple takes precedence over both the stored peek item and the
        // generator; a held peek item stays held across this call.
        item = varTuple.getTupleItemAtPos(tupleAccessPosition);

        return item;
      } else {

        // if we already did a peek, return the stored item
        if (peekItem != null) {
          // The peek item is handed out once and then cleared, so a single read-ahead is consumed
          // by exactly one evaluate().
          PalItem tmp = peekItem;
          peekItem = null;
          return tmp;
        } else {
          // we evaluate the input operator with this tuple generator
          // lazy evaluation
          tupGen.open(inputOperatorPosition);
          final PalTuple tuple = tupGen.next(inputOperatorPosition);
          tupGen.close(inputOperatorPosition);

          if (tuple == null) {
            item = null;
          } else {
            // A mask of -1 means no projection, so the whole tuple must reduce to a singleton
            // item.
            if (projectionMask != -1) {
              // there is a projection
              item = tuple.getTupleItemAtPos(projectionMask);
            } else {
              item = tuple.getSingletonItemFromTuple();

            }

          }
          return item;
        }
      }
    }
  }

  /**
   * Switches this operator into tuple mode, ie. resets its delivery state.
   * 
   * @throws XTCexception if no tuple generator is set
   */
  public void open() throws XTCexception {
    if (tupGen == null) {
      throw new XTCexception("PalTupleAccessOperator [next] no tuple generator"
          + " set");
    } else {
      // Resetting these three fields lets one operator instance be reopened and deliver its result
      // again.
      resultDelivered = false;
      pos = -1;
      currentSequence = null;
    }

  }

  /**
   * Returns one tuple from this <tt>PalTupleGenerator</tt> per call.
   * 
   * @return <tt>PalTuple</tt> containing one single tuple
   * @throws XTCexception
   */
  public PalTuple next() throws XTCexception {
    // Without iterate the context field is delivered once as a whole, and the next call returns
    // null until open() or close() resets it.
    if (!iterate) {
      if (resultDelivered) {
        return null;
      } else {
        resultDelivered = true;
        return tupGen.getContextTuple().getTupleItemAtPos(
            tupleAccessPosition);
      }

    } else {
      if (currentSequence == null) {
        PalItem item = tupGen.getContextTuple().getTupleItemAtPos(
            tupleAccessPosition);
        // In iterate mode a sequence is walked item by item; a plain item is wrapped in a
        // one-element sequence so both cases share the same loop.
        if (item instanceof PalTupleSequence) {
          currentSequence = (PalTupleSequence) item;
        } else {
          currentSequence = new PalTupleSequence();
          currentSequence.appendToSequence(item);
        }
      }
      // pos starts at -1, so the first call reads index 0; once past the end, every further call
      // keeps returning null.
      pos++;
      if (pos < currentSequence.sequenceSize()) {
        return currentSequence.getFromSequence(pos);
      } else {
        return null;
      }

    }

  }

  /**
   * Terminates the operator and resets its delivery state.
   */
  public void close() {
    resultDelivered = false;
    pos = -1;
    currentSequence = null;
  }

  /**
   * @return the id of this operator
   */
  public int getId() {
    return id;
  }

  /**
   * Clones this operator.
   * 
   * @return <tt>PalOperator</tt> clone
   */
  public PalOperator clone() {
    // The three-argument constructor only supplies context and id; every other field is then
    // overwritten from this instance, and the sequence and peek item are shared rather than
    // copied.
    PalTupleAccessOperator clone = new PalTupleAccessOperator(context,
        projectionMask, iterate);
    clone.id = this.id;
    clone.inputOperatorPosition = this.inputOperatorPosition;
    clone.tupleAccessPosition = this.tupleAccessPosition;
    // The generator is cloned rather than shared, so the copy opens and closes its own lazy
    // generator; tupGen must not be null here.
    clone.tupGen = (PalLazySelectTupleGenerator) this.tupGen.clone();
    clone.peekItem = this.peekItem;
    clone.resultDelivered = this.resultDelivered;
    clone.pos = this.pos;
    clone.currentSequence = this.currentSequence;
    clone.iterate = this.iterate;
    clone.projectionMask = this.projectionMask;
    return clone;

  }

  /**
   * transform this PAL operator into a String that can be interpreted by the
   * dot tool
   * 
   * @return String representing the operator in Dot format
   */
  public String toDotString() {
    String dotString = "";
    String label;
    String[] s;
    // opening label line
    s = new String[1];
    s[0] = "Tuple Access (" + String.valueOf(id) + ")";
    dotString = PalAbstractOperator.getDotTableStart()
        + PalAbstractOperator.getDotTableRow(2, s);

    // writing label line
    s = new String[2];
    s[0] = "Access Position:";
    s[1] = String.valueOf(tupleAccessPosition);
    label = PalAbstractOperator.getDotTableRow(s);

    // appending the label line
    dotString = dotString + label;

    s = new String[2];
    s[0] = "Context Item From:";
    s[1] = String.valueOf(tupGen.getId());

    // ending the label line
    label = PalAbstractOperator.getDotTableRow(s);
    dotString = dotString + label;

    dotString += PalAbstractOperator.getDotTableEnd();

    return "node" + id + " [shape=\"box\",label=<" + dotString + ">,color=\""
        + DotColorManager.getColor(this) + "\"];\n";
  }

  /**
   * Returns the position of the tuple from which we have to read
   * 
   * @return position
   */
  public int getTupleAccessPosition() {
    return tupleAccessPosition;
  }

  public void setTupleAccessPosition(int tupleAccessPosition) {
    this.tupleAccessPosition = tupleAccessPosition;
  }

  /**
   * Returns the projection mask
   * 
   * @return projection mask
   */
  public int getProjectionMask() {
    return projectionMask;
  }

  public void setProjectionMask(int projectionMask) {
    this.projectionMask = projectionMask;
  }

}
