/*
 * Adds XQuery context position and/or context size fields to the tuples of an input operator and,
 * when requested, puts them into distinct document order. If ddo, context size or reverse is set,
 * open() reads the whole input and flattens tuple sequences into single tuples. It then sorts and
 * deduplicates them by node order when needed, extends each tuple with position and size, and
 * closes the input; next() then hands out that buffered list. Otherwise next() streams input
 * tuples and appends a running position to each. open() must run before next(), and close() drops
 * the buffer.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * This operator implements the CP, CS and DDO properties of QgmProjection. It
 * is used iff either the context position and/or the context size appears
 * or iff distinct-doc-order is specified inside a QgmProjection. xquery does
 * operator on tuples as well as sequences of tuples, so it must account for
 * both possibilities.
 */
public class PalDdoCpCsOperator extends PalAbstractOperator
        implements PalOperator {

    // used to mark if the position and/or size is required
    private boolean contextPosition;
    private boolean contextSize;
    private boolean ddo;
    /**
     * When true, positions count down from the result size to 1 instead of up from 1; it also
     * forces the buffered path, because the size must be known before the first position.
     */
    private boolean reverse;
    /**
     * Next position number to hand out; open() resets it to 1, and in the streaming path it keeps
     * growing across calls to next().
     */
    private int positionCounter;
    private int resultTupleSize;
    /**
     * Buffered output built by open(); null in the streaming path and after close().
     */
    private ArrayList<PalTuple> resultSequence;
    /**
     * Index of the tuple last returned from resultSequence; open() sets it to -1 so the first
     * next() reads index 0.
     */
    private int pos;

    private QgmProjectionSpecification projSpec;

    /**
     * Copies the position, size and distinct-doc-order flags out of the projection specification;
     * positions count upward.
     */
    public PalDdoCpCsOperator(XTCxqueryContext context,
                              QgmProjectionSpecification projSpec,
                              PalOperator inputOperator) {
        super(context, inputOperator);
        this.contextPosition = projSpec.getContextPosition();
        this.contextSize = projSpec.getContextSize();
        this.ddo = projSpec.getDistinctDocOrder();
        this.projSpec = projSpec;
        this.reverse = false;
    }

    /**
     * Same as the three-argument constructor, but flip set to true makes positions count down from
     * the sequence size.
     */
    public PalDdoCpCsOperator(XTCxqueryContext context,
                              QgmProjectionSpecification projSpec,
                              PalOperator inputOperator, boolean flip) {
        this(context, projSpec, inputOperator);
        this.reverse = flip;
        this.projSpec = projSpec;
    }

    @Override
    public void open() throws XTCexception {
        resultReturned = false;
        positionCounter = 1;
        if (input != null) {
            input.open();
        }
        // Only these three need the full input before the first tuple can be returned: sorting and
        // deduplication, the total count, and counting down from that count.
        if (ddo || contextSize || reverse) {
            resultSequence = new ArrayList<PalTuple>();
            this.pos = -1;
            PalTupleSequence tempSequence = new PalTupleSequence();
            PalTuple tuple = input.next();
            if (tuple != null) {
                inputCount++;
            }
            PalTuple lastTuple = null;
            DdoComparator comparator = null;
            if (ddo) {
                comparator = new DdoComparator();
            }
            // Both stay 1 while every adjacent pair seen so far is strictly ascending in document
            // order; the check after the loop uses them to skip the sort and dedup pass when the
            // input already is in distinct document order.
            int duplicates = 1;
            int sorted = 1;
            while (tuple != null) {
                if (tuple instanceof PalTupleSequence) {
                    // Members of a tuple sequence are flattened into tempSequence one by one, so
                    // later steps only see single tuples.
                    for (PalTuple tup : (PalTupleSequence) tuple) {
                        // Once one descending pair is found, no more comparisons are made, which
                        // also stops the duplicate check; the full pass below handles both cases.
                        if (ddo && (sorted != 0) && (lastTuple != null)) {
                            int comparison = comparator.compare(lastTuple, tup);
                            if (comparison > 0) {
                                sorted = 0;
                            }
                            if (comparison == 0) {
                                duplicates = 0;
                            }
                        }
                        tempSequence.appendToSequence(tup);
                        lastTuple = tup;
                    }
                } else {
                    if (ddo && (sorted != 0) && (lastTuple != null)) {
                        int comparison = comparator.compare(lastTuple, tuple);
                        if (comparison > 0) {
                            sorted = 0;
                        }
                        if (comparison == 0) {
                            duplicates = 0;
                        }
                    }
                    tempSequence.appendToSequence(tuple);
                    lastTuple = tuple;
                }
                tuple = input.next();
                if (tuple != null) {
                    inputCount++;
                }
            }
            // Example: node inputs in the order c, a, a give sorted 0, so they are sorted to a, a,
            // c and the loop keeps a and c. If the input is ascending with only a duplicate, the
            // sort is skipped and only equal neighbours are dropped.
            if (ddo && ((sorted == 0) || (duplicates == 0))
                && tempSequence.sequenceSize() > 0) {
                // resultSequence is still empty here, so toArray is given a zero-length array and
                // returns a new array sized to the list.
                PalTuple[] emptyArray = new PalTuple[resultSequence.size()];
                PalTuple[] array = tempSequence.getAsArray().toArray(emptyArray);
                if (sorted == 0) {
                    Arrays.sort(array, new DdoComparator());
                }
                resultSequence = new ArrayList<PalTuple>(array.length);
                tuple = array[0];
                lastTuple = null;
                resultSequence.add(tuple);
                // Keeps a tuple only if it is strictly after its predecessor in the sorted array,
                // so each run of equal nodes is reduced to its first element.
                for (int i = 1; i < array.length; i++) {
                    lastTuple = tuple;
                    tuple = array[i];
                    int comparison = comparator.compare(lastTuple, tuple);
                    if (comparison < 0) {
                        resultSequence.add(tuple);
                    }
                }
            } else {
                resultSequence = tempSequence.getAsArray();
            }
            // Example with three tuples and both position and size: counting forward gives
            // trailing fields (1,3), (2,3), (3,3); with reverse they become (3,3), (2,3), (1,3).
            // Position always comes before size.
            if (contextSize) {
                int size = resultSequence.size();
                if (reverse) {
                    positionCounter = size;
                }
                for (int i = 0; i < resultSequence.size(); i++) {
                    tuple = resultSequence.get(i);
                    PalTuple extendedTuple;
                    if (contextPosition) {
                        extendedTuple = tuple.extend(2);
                        extendedTuple.addItemToTuple(
                                new PalInteger(positionCounter));
                        if (!reverse) {
                            positionCounter++;
                        } else {
                            positionCounter--;
                        }
                        extendedTuple.addItemToTuple(new PalInteger(size));
                    } else {
                        extendedTuple = tuple.extend(1);
                        extendedTuple.addItemToTuple(new PalInteger(size));
                    }
                    resultSequence.set(i, extendedTuple);
                }
            } else if (contextPosition) {
                if (reverse) {
                    positionCounter = resultSequence.size();
                }
                for (int i = 0; i < resultSequence.size(); i++) {
                    PalTuple extendedTuple = resultSequence.get(i).extend(1);
                    extendedTuple.addItemToTuple(
                            new PalInteger(positionCounter));
                    if (!reverse) {
                        positionCounter++;
                    } else {
                        positionCounter--;
                    }
                    resultSequence.set(i, extendedTuple);
                }
            }
            // The input is fully read at this point, so it is closed here; next() serves only from
            // resultSequence.
            if (input != null) {
                input.close();
            }
        }
    }

    @Override
    public PalTuple next() throws XTCexception {
        // Streaming path, which is also taken when no buffer exists, for example after close();
        // each input tuple gets its position attached.
        if (!ddo && !contextSize && !reverse || resultSequence == null) {
            PalTuple tuple = input.next();
            if (tuple == null) {
                return null;
            } else {
                inputCount++;
                tuple = attachContextPosition(tuple);
                if (debug) {
                    addTupleForDebugging(tuple);
                }
                return tuple;
            }
        } else {
            // Buffered path: returns the entries in order, then null on the call that runs past
            // the end and on every call after it, until open() resets the flags.
            if (!resultReturned) {
                pos++;
                PalTuple t = null;
                if (pos < resultSequence.size()) {
                    t = resultSequence.get(pos);
                    if (debug) {
                        addTupleForDebugging(t);
                    }
                } else {
                    resultReturned = true;
                }
                return t;
            } else {
                return null;
            }
        }
    }

    /**
     * Appends positionCounter as a new last field. For a tuple sequence, each member is extended
     * and written back into the same sequence with consecutive positions, and a one-member
     * sequence is returned as its single tuple.
     */
    private PalTuple attachContextPosition(PalTuple tuple) throws XTCexception {
        if (!(tuple instanceof PalTupleSequence)) {
            PalTuple result =
                tuple.extend(1).addItemToTuple(new PalInteger(positionCounter));
            positionCounter++;
            return result;
        } else {
            PalTupleSequence tupleSequence = (PalTupleSequence)tuple;
            for (int i = 0; i < tupleSequence.sequenceSize(); i++) {
                PalTuple singletonTuple =
                    tupleSequence.getFromSequence(i).extend(1);
                singletonTuple.addItemToTuple(new PalInteger(positionCounter));
                positionCounter++;
                tupleSequence.set(i, singletonTuple);
            }
            if (tupleSequence.sequenceSize() == 1) {
                return tupleSequence.getFromSequence(0);
            } else {
                return tupleSequence;
            }
        }
    }

    @Override
    public void close() {
        // Resets the buffered read state and drops the buffer; a later open() rebuilds it.
        pos = -1;
        resultReturned = false;
        resultSequence = null;
        if (debug) {
            printReturnedTuples();
        }
        if (input != null) {
            input.close();
        }
    }

    /**
     * Orders singleton tuples by the document order of their node items. A singleton whose item is
     * not an XTCdbNode makes compare return -1. A non-singleton tuple makes it throw a
     * ClassCastException carrying the message, which propagates out of open().
     */
    private class DdoComparator implements Comparator<PalTuple> {

        DdoComparator() {
        }

        @Override
        public int compare(PalTuple t1, PalTuple t2) {
            try {
                if (!t1.isSingletonTuple() || !t2.isSingletonTuple()) {
                    throw new XTCexception("DdoComparator [compare] "
                            + "distinct-doc-order only operates on singleton "
                            + "tuples");
                } else {
                    return ((XTCdbNode)t1.getSingletonItemFromTuple())
                        .compareTo(((XTCdbNode)t2.getSingletonItemFromTuple()));
                }
            } catch (ClassCastException cce) {
                // -1 treats t1 as coming before t2, so non-node items are never seen as duplicates
                // and are never dropped.
                return -1;
            } catch (XTCexception xe) {
                throw new ClassCastException(xe.toString());
            }
        }
    }

    /**
     * Builds a DOT node labelled with the active flags and the operator id, appends the input's
     * graph, and links the two with an edge that shows the number of input tuples when any were
     * read.
     */
    public String toDotString() throws XTCexception {
        String result = "";
        String tableContent = "";
        if (contextPosition) {
            tableContent += "Pos ";
        }
        if (contextSize) {
            tableContent += "Size ";
        }
        if (ddo) {
            tableContent += "DDO ";
        }
        if (reverse) {
            tableContent += "Reverse ";
        }
        String entries[] = {tableContent + " (" + id + ")"};
        String tmp = getDotTableStart();
        tmp += getDotTableRow(2, entries);
        tmp += getDotTableEnd();
        String descr2 = "node" + id + " [shape=\"box\",label=<" + tmp
                + ">,color=\""
                + DotColorManager.getColor("PalAbstractAxisOperator") + "\"];\n";
        result += descr2;
        result += input.toDotString();
        String label = "";
        if (inputCount != 0) {
            label = "[label=\" #Input: " + inputCount + "\"]";
        }
        result += "node" + id + " -> node" + input.getId() + label + ";\n";
        return result;
    }

    /**
     * @return the positionCounter
     */
    public int getPositionCounter() {
        return positionCounter;
    }

    /**
     * @param positionCounter the positionCounter to set
     */
    public void setPositionCounter(int positionCounter) {
        // open() resets this to 1, or to the size when counting down, so a value set before open()
        // does not survive it.
        this.positionCounter = positionCounter;
    }

    /**
     * @return the projSpec
     */
    public QgmProjectionSpecification getProjSpec() {
        return projSpec;
    }
}
