/*
 * Joins tuples from a for input with tuples from a let input by equality of the string forms of
 * values computed on each side. open() reads the for input once, evaluates forExpr on each tuple
 * and stores the tuple in ht under each resulting value, tagged with its input number; it then
 * opens the let input. next() pulls let tuples, evaluates letExpr, looks each value up in ht and
 * queues one output tuple per match, dropping repeated matches of the same for tuple. returnFor
 * and returnLet choose between a join and a semijoin that keeps only one side's fields, and
 * forIsFirstTupVar sets which side comes first.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalDependentHashJoinOperator extends PalAbstractTupleGenerator
        implements PalEagerTupleGenerator {

    /**
     * When true, for-side fields come before let-side fields in every output tuple.
     */
    private boolean forIsFirstTupVar;
    private PalOperator forInput;
    private PalOperator letInput;
    private PalExpression forExpr;
    private PalExpression letExpr;
    /**
     * General comparison lets a side's value be a sequence of several items, each hashed or probed
     * on its own; value comparison allows at most one item and throws otherwise.
     */
    private boolean isGeneralComparison;
    /**
     * A side that is not returned is replaced in the output by an empty tuple of forTupleSize or
     * letTupleSize fields.
     */
    private boolean returnFor;
    private boolean returnLet;
    private int forTupleSize;
    private int letTupleSize;

    /**
     * Counts of tuples read from each input, used only as DOT edge labels.
     */
    private long forInputCount = 0;
    private long letInputCount = 0;

    /**
     * Maps a value's string form to the stored for tuples that produced it; when returnFor is
     * false the map values are null and only the keys matter. The table is built once and survives
     * close().
     */
    private HashMap<String, ArrayList<PalTuple>> ht;
    /**
     * Output tuples produced by the current let tuple, waiting to be returned one per next() call.
     */
    private Queue<PalTuple> bufferQueue;

    /**
     * Holds the field index of the appended input number, taken from the first stored tuple.
     */
    private int[] orderSpec;
    /**
     * Becomes true once some for tuple is hashed twice in a row, which happens when its value is a
     * sequence of several items; next() then checks for repeated matches.
     */
    private boolean tupleHashedMultipleTimes;
    /**
     * Input number passed to the last hash() call, -1 before any.
     */
    private int previousIndex = -1;

    public PalDependentHashJoinOperator(XTCxqueryContext context,
            ArrayList<QgmTupleVariable> availableVariables,
            boolean forIsFirstTupVar, boolean isGeneralComparison,
            PalExpression forExpr, PalExpression letExpr,
            boolean returnFor, boolean returnLet,
            int forTupleSize, int letTupleSize) throws XTCexception {
        super(context, availableVariables);
        this.forIsFirstTupVar = forIsFirstTupVar;
        this.isGeneralComparison = isGeneralComparison;

        this.forExpr = forExpr;
        this.letExpr = letExpr;
        this.returnFor = returnFor;
        this.returnLet = returnLet;
        this.forTupleSize = forTupleSize;
        this.letTupleSize = letTupleSize;

        this.tupleHashedMultipleTimes = false;
    }

    /**
     * Routes an input by its variable kind: a for variable becomes the hashed side, any other
     * variable the probing side.
     */
    public void setInputOperator(QgmTupleVariable var, PalOperator inputOp)
            throws XTCexception {
        if (var.isFor()) {
            this.forInput = inputOp;
        } else {
            this.letInput = inputOp;
        }
    }

    /**
     * ht is null only on the first open() or after setHt(null), so reopening skips the for input
     * and reuses the table.
     */
    public void open() throws XTCexception {
        if (ht == null) {
            ht = new HashMap<String, ArrayList<PalTuple>>();
            forInput.open();

            PalTuple forTup = null;
            int inputNumber = 0;
            while ((forTup = forInput.next()) != null) {
                forInputCount++;

                // The value may be a single item or a tuple sequence; an empty sequence hashes
                // nothing, so that for tuple can never match.
                PalItem item = forExpr.evaluate(context, forTup);
                if (item instanceof PalTupleSequence) {
                    PalTupleSequence seq = (PalTupleSequence) item;
                    if (!seq.isEmptySequence()) {
                        // A multi-item sequence is allowed only under general comparison; each
                        // member is hashed separately with the same input number.
                        if (isGeneralComparison || seq.isSingletonSequence()) {
                            for (PalTuple tuple: seq) {
                                if (tuple.isSingletonTuple()) {
                                    hash(tuple.getSingletonItemFromTuple(),
                                         forTup, inputNumber);
                                } else {
                                    throw new XTCexception(
                                            "Only singleton tuples can be "
                                            + "contained in a sequence for "
                                            + "comparison");
                                }
                            }
                        } else {
                            throw new XTCexception("Error: Value comparison not"
                                    + " possible with sequence "
                                    + seq.toString());
                        }
                    }
                } else {
                    hash(item, forTup, inputNumber);
                }
                // inputNumber counts for tuples from 0, not hashed values, so all entries from one
                // for tuple share the same number.
                inputNumber++;
            }
            forInput.close();
        }

        letInput.open();
        bufferQueue = new LinkedList<PalTuple>();
    }

    /**
     * Stores one value for a for tuple. Without returnFor only the key is recorded. With
     * returnFor, a new tuple holding all of forTup's fields plus the input number as an extra last
     * field is added to the key's list. Example: for tuple 4 whose value is the sequence (1, 1)
     * under general comparison is added twice to the list for key "1", both entries ending in 4.
     */
    private void hash(PalItem value, PalTuple forTup,
                      int inputNumber) throws XTCexception {
        if (inputNumber == previousIndex) {
            this.tupleHashedMultipleTimes = true;
        }
        this.previousIndex = inputNumber;

        if (!returnFor) {
            ht.put(value.toString(), null);
        } else {
            if (orderSpec == null) {
                orderSpec = new int[] {forTup.tupleSize()};
            }

            // the last field holds the number of the input tuple
            PalItem[] items = new PalItem[forTup.tupleSize() + 1];
            for (int i = 0; i < forTup.tupleSize(); i++) {
                items[i] = forTup.getTupleItemAtPos(i);
            }
            PalInteger index = new PalInteger(inputNumber);
            items[items.length - 1] = index;

            String s = value.toString();
            // With returnFor, values whose string form is empty are not stored, so they never
            // match.
            if (s.length() > 0) {
                ArrayList<PalTuple> list = ht.get(s);
                if (list == null) {
                    list = new ArrayList<PalTuple>();
                    ht.put(s, list);
                }
                new PalTupleImpl(items);
                list.add(new PalTupleImpl(items));
            }
        }
    }

    public PalTuple next() throws XTCexception {
        // Keeps reading let tuples until one of them produces output; a let tuple with no match
        // yields nothing and the loop moves on to the next.
        while (bufferQueue.isEmpty()) {
            PalTuple letTup = letInput.next();
            if (letTup == null) {
                return null;
            } else {
                letInputCount++;
            }

            PalItem letItem = letExpr.evaluate(context, letTup);
            ArrayList<PalTuple> tupleList = new ArrayList<PalTuple>();

            if (letItem instanceof PalTupleSequence) {
                PalTupleSequence seq = (PalTupleSequence) letItem;
                // An empty sequence passes this check, but its loop runs zero times, so that let
                // tuple gets no output.
                if (seq.isEmptySequence() || isGeneralComparison
                        || seq.isSingletonSequence()) {
                    for (PalTuple tuple : seq) {
                        if (tuple.isSingletonTuple()) {
                            PalItem letItemFromSeq =
                                tuple.getSingletonItemFromTuple();
                            if (returnFor) {
                                ArrayList<PalTuple> list = ht.get(letItemFromSeq
                                        .toString());
                                if (list != null) {
                                    tupleList.addAll(list);
                                }
                            } else {
                                // Semijoin without for fields: one match is enough, so the let
                                // tuple is queued once and the remaining members are skipped.
                                if (ht.keySet()
                                        .contains(letItemFromSeq.toString())) {
                                    bufferQueue.add(computeOutputTuple(
                                            PalStackTreeOperator
                                                .generateEmptyTuple(
                                                        forTupleSize),
                                            letTup));
                                    break;

                                }
                            }
                        } else {
                            throw new XTCexception("Only singleton tuples can"
                                    + " be contained in a sequence for "
                                    + "comparison");
                        }
                    }
                } else {
                    throw new XTCexception("Error: Value comparison not"
                            + " possible with sequence " + seq.toString());
                }
            } else {
                // A single let value gets the same key test or list lookup as a sequence member,
                // done once.
                if (!returnFor) {
                    if (ht.keySet().contains(letItem.toString())) {
                        PalTuple emptyTuple =
                            PalStackTreeOperator.generateEmptyTuple(
                                    forTupleSize);
                        bufferQueue.add(computeOutputTuple(emptyTuple,
                                                           letTup));
                    }
                } else {
                    ArrayList<PalTuple> list = ht.get(letItem.toString());
                    if (list != null) {
                        tupleList.addAll(list);
                    }
                }
            }

            // A single match needs no duplicate check.
            if (tupleList.size() > 0) {
                if (tupleList.size() == 1) {
                    bufferQueue.add(computeOutputTuple(
                            tupleList.get(0), letTup));
                } else {
                    // Matches of one for tuple through different keys are dropped by their index
                    // field, so each for tuple is returned at most once per let tuple.
                    this.previousIndex = -1;
                    int currentIndex = -1;
                    HashSet<Integer> seenIndexes = new HashSet<Integer>();

                    for (int i = 0; i < tupleList.size(); i++) {
                        // Repeated input numbers can occur only if some for tuple was hashed under
                        // several keys or the let side probed several values; otherwise every
                        // entry in tupleList is a distinct for tuple.
                        if (tupleHashedMultipleTimes
                                || letItem instanceof PalTupleSequence) {

                            // skip repeated matches of the same input tuple
                            PalTuple pt = tupleList.get(i);
                            // Reads the input number from the last field that hash() appended.
                            PalInteger pi = (PalInteger) pt
                                    .getTupleItemAtPos(pt.tupleSize() - 1);
                            currentIndex = pi.intValue();

                            // Example: let value 1 finds the two entries of for tuple 4 stored
                            // under key "1"; the first is queued, and the second is rejected
                            // because 4 is already in seenIndexes.
                            if (seenIndexes.add(currentIndex)) {
                                bufferQueue.add(
                                        computeOutputTuple(tupleList.get(i),
                                                           letTup));
                            }

                            previousIndex = currentIndex;

                        } else {
                            bufferQueue.add(computeOutputTuple(tupleList.get(i),
                                    letTup));

                        }
                    }
                }
            }
        }
        // The queue is empty here only when the let input is exhausted.
        if (bufferQueue.isEmpty()) {
            return null;
        } else {
            // The queue is FIFO, so output follows the order in which matches were queued for this
            // let tuple.
            return bufferQueue.poll();
        }
    }

    /**
     * Joins a for part and a let part into one output tuple, with the side order set by
     * forIsFirstTupVar.
     */
    private PalTuple computeOutputTuple(PalTuple forTup, PalTuple letTuple)
            throws XTCexception {

        final PalTuple result;

        // Left semijoin: keeps the for fields, drops the input-number field and pads the let side
        // with an empty tuple of letTupleSize fields.
        if ((returnFor) && (!returnLet)) { // left semijoin
            // removeLastField is applied to a copy, so the entry stored in ht is not passed to it.
            forTup = forTup.copy().removeLastField();
            if (forIsFirstTupVar) {
                result = new PalTupleImpl(forTup,
                        PalStackTreeOperator.generateEmptyTuple(letTupleSize));
            } else {
                result = new PalTupleImpl(
                        PalStackTreeOperator.generateEmptyTuple(letTupleSize),
                        forTup);
            }
        } else if ((!returnFor) && (returnLet)) { // right semijoin
            if (forIsFirstTupVar) {
                result = new PalTupleImpl(forTup, letTuple);
            } else {
                result = new PalTupleImpl(letTuple, forTup);
            }
        } else {
            forTup = forTup.copy().removeLastField();
            if (forIsFirstTupVar) {
                result = new PalTupleImpl(forTup, letTuple);
            } else {
                result = new PalTupleImpl(letTuple, forTup);
            }
        }
        return result;
    }

    /**
     * Only the let side is closed here. ht and the for input were finished in open(), so a later
     * open() probes the same table.
     */
    public void close() {
        bufferQueue = null;
        letInput.close();
    }

    /**
     * Draws this join as a DOT node with its comparison mode and both expressions, then appends
     * both input subgraphs and edges labelled with the hashed and probed tuple counts.
     */
    public String toDotString() throws XTCexception {
        String result = "";
        String[] entries = {"Value Hash Join (" + id + ")"};
        String tmp = getDotTableStart();
        tmp += getDotTableRow(2, entries);
        entries = new String[] { "Comparison Mode: ",
                (isGeneralComparison ? "general" : "value") };
        tmp += getDotTableRow(entries);
        entries = new String[] { "Expressions {for, let}: ",
                "{" + forExpr.toString() + ", " + letExpr.toString() + "}" };
        tmp += getDotTableRow(entries);

        tmp += getDotTableEnd();
        String descr = "node" + id + " [shape=\"box\",label=<" + tmp
                + ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
        result += descr;

        String mode = "";
        if (returnFor && returnLet) {
            // full join, no prefix
        } else if (returnFor) { // left semijoin
            mode += "left semi ";
        } else { // right semijoin
            mode += "right semi ";
        }
        mode += "join";
        entries = new String[] { "Mode: ", mode };
        tmp += getDotTableRow(entries);

        result += forInput.toDotString();
        result += letInput.toDotString();

        String forLabel;
        if (forInputCount == 0) {
            forLabel = " [label=\"Hashed\"]";
        } else {
            forLabel = "[label=\" #Hashed: " + forInputCount + "\"]";
        }
        String letLabel;
        if (letInputCount == 0) {
            letLabel = " [label=\"Probed\"]";
        } else {
            letLabel = "[label=\" #Probeded: " + letInputCount + "\"]";
        }

        result += "node" + id + " -> node" + forInput.getId() + forLabel
                + ";\n";
        result += "node" + id + " -> node" + letInput.getId() + letLabel
                + ";\n";

        return result;
    }

    public void setLetInput(PalOperator letInput) {
        this.letInput = letInput;
    }

    public void setForInput(PalOperator forInput) {
        this.forInput = forInput;
    }

    /**
     * @return the forIsFirstTupVar
     */
    public boolean isForIsFirstTupVar() {
        return forIsFirstTupVar;
    }

    /**
     * @return the forInput
     */
    public PalOperator getForInput() {
        return forInput;
    }

    /**
     * @return the letInput
     */
    public PalOperator getLetInput() {
        return letInput;
    }

    /**
     * @return the forExpr
     */
    public PalExpression getForExpr() {
        return forExpr;
    }

    /**
     * @return the letExpr
     */
    public PalExpression getLetExpr() {
        return letExpr;
    }

    /**
     * @return the isGeneralComparison
     */
    public boolean isGeneralComparison() {
        return isGeneralComparison;
    }

    /**
     * @return the returnFor
     */
    public boolean isReturnFor() {
        return returnFor;
    }

    /**
     * @return the returnLet
     */
    public boolean isReturnLet() {
        return returnLet;
    }

    /**
     * @return the forTupleSize
     */
    public int getForTupleSize() {
        return forTupleSize;
    }

    /**
     * @return the letTupleSize
     */
    public int getLetTupleSize() {
        return letTupleSize;
    }

    /**
     * @return the ht
     */
    public HashMap<String, ArrayList<PalTuple>> getHt() {
        return ht;
    }

    /**
     * @return the bufferQueue
     */
    public Queue<PalTuple> getBufferQueue() {
        return bufferQueue;
    }

    /**
     * @return the orderSpec
     */
    public int[] getOrderSpec() {
        return orderSpec;
    }

    /**
     * @return the tupleHashedMultipleTimes
     */
    public boolean isTupleHashedMultipleTimes() {
        return tupleHashedMultipleTimes;
    }

    /**
     * @return the previousIndex
     */
    public int getPreviousIndex() {
        return previousIndex;
    }

    /**
     * @param forIsFirstTupVar the forIsFirstTupVar to set
     */
    public void setForIsFirstTupVar(boolean forIsFirstTupVar) {
        this.forIsFirstTupVar = forIsFirstTupVar;
    }

    /**
     * @param forExpr the forExpr to set
     */
    public void setForExpr(PalExpression forExpr) {
        this.forExpr = forExpr;
    }

    /**
     * @param letExpr the letExpr to set
     */
    public void setLetExpr(PalExpression letExpr) {
        this.letExpr = letExpr;
    }

    /**
     * @param isGeneralComparison the isGeneralComparison to set
     */
    public void setGeneralComparison(boolean isGeneralComparison) {
        this.isGeneralComparison = isGeneralComparison;
    }

    /**
     * @param returnFor the returnFor to set
     */
    public void setReturnFor(boolean returnFor) {
        this.returnFor = returnFor;
    }

    /**
     * @param returnLet the returnLet to set
     */
    public void setReturnLet(boolean returnLet) {
        this.returnLet = returnLet;
    }

    /**
     * @param forTupleSize the forTupleSize to set
     */
    public void setForTupleSize(int forTupleSize) {
        this.forTupleSize = forTupleSize;
    }

    /**
     * @param letTupleSize the letTupleSize to set
     */
    public void setLetTupleSize(int letTupleSize) {
        this.letTupleSize = letTupleSize;
    }

    /**
     * @param ht the ht to set
     */
    public void setHt(HashMap<String, ArrayList<PalTuple>> ht) {
        // A non-null table set before open() replaces the build phase, since open() hashes the for
        // input only when ht is null.
        this.ht = ht;
    }

    /**
     * @param bufferQueue the bufferQueue to set
     */
    public void setBufferQueue(Queue<PalTuple> bufferQueue) {
        // open() replaces this with a new empty queue.
        this.bufferQueue = bufferQueue;
    }

    /**
     * @param orderSpec the orderSpec to set
     */
    public void setOrderSpec(int[] orderSpec) {
        // hash() assigns a new array only while this is null.
        this.orderSpec = orderSpec;
    }

    /**
     * @param tupleHashedMultipleTimes the tupleHashedMultipleTimes to set
     */
    public void setTupleHashedMultipleTimes(boolean tupleHashedMultipleTimes) {
        // Setting this to false makes next() skip the repeated-match check for single let values.
        this.tupleHashedMultipleTimes = tupleHashedMultipleTimes;
    }

    /**
     * @param previousIndex the previousIndex to set
     */
    public void setPreviousIndex(int previousIndex) {
        // hash() compares each new input number against this to detect a for tuple hashed more
        // than once.
        this.previousIndex = previousIndex;
    }

}
