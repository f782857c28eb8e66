/*
 * Flattens nested tuple sequences from one input operator into a flat stream of tuples, one output
 * per nested entry. open reads one input tuple ahead into currentTuple. Each call to next expands
 * that lookahead into bufferQueue, pulls the following lookahead, and hands out buffered tuples in
 * order; the next input tuple is expanded only after the queue drains. The static unnestTuple does
 * the column splicing and can also be called on its own. Unnesting keeps left outer join
 * semantics, so an empty nested sequence still yields one row.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalUnnestingOperator extends PalAbstractTupleGenerator implements PalEagerTupleGenerator {
    
    /**
     * Expanded output of input tuples already consumed but not yet returned by next; FIFO order
     * keeps nested entries in their source order.
     */
    private Queue<PalTuple> bufferQueue = new LinkedList<PalTuple>();
    private PalOperator inputOperator;
    private int multiUnnest;
    /**
     * Column of the input tuple whose value is the nested sequence to splice in.
     */
    private int unnestingPos;
    /**
     * Column count of input tuples; a value of 1 makes next expand the whole tuple instead of
     * splicing a column.
     */
    private int inputTupleSize;
    /**
     * Number of columns each nested tuple contributes; together they replace the single column at
     * unnestingPos.
     */
    private int groupTupleSize;
    /**
     * One-tuple lookahead from the input; null means the input is exhausted.
     */
    private PalTuple currentTuple;
    
    public PalUnnestingOperator(XTCxqueryContext context,
            ArrayList<QgmTupleVariable> outputTupleVariables,
            int unnestingPos,
            int inputTupleSize, int groupTupleSize) throws XTCexception {
        super(context, outputTupleVariables);
        this.unnestingPos = unnestingPos;
        this.inputTupleSize = inputTupleSize;
        this.groupTupleSize = groupTupleSize;
    }

    @Override
    public void open() throws XTCexception {
        inputOperator = inputOperators[0];
        inputOperator.open();
        // Priming the lookahead here lets next tell the end of the input apart from an empty
        // buffer; inputCount counts only real tuples, never the closing null.
        currentTuple = inputOperator.next();
        if (currentTuple!=null) inputCount++;
    }

    @Override
    public PalTuple next() throws XTCexception {
        if (bufferQueue.isEmpty() && currentTuple==null) return null;
        
        // Input tuples are consumed one at a time, until one yields output or the input ends, and
        // only once the previous one's output is fully returned.
        while (bufferQueue.isEmpty() && currentTuple!=null) {
            // XQuery special case: nested tuple sequence size == 1
            if (inputTupleSize == 1) {
                // e.g., $tuple in <a/>
                if (!(currentTuple instanceof PalTupleSequence)) {
                    // A plain item is passed through as a one-item result.
                    bufferQueue.add(currentTuple);
                } else {
                    // A sequence is spread into its entries, each becoming its own output; an
                    // empty sequence adds nothing, so the loop moves on to the next input tuple.
                    bufferQueue.addAll(((PalTupleSequence) currentTuple).getAsArray());
                }
            } else {
                // This branch always adds at least one row, because unnestTuple returns the tuple
                // itself for a non-sequence value and one padded row for an empty sequence.
                bufferQueue.addAll(
                    unnestTuple(currentTuple, unnestingPos, inputTupleSize, groupTupleSize));
            }
            
            // Advancing the lookahead only after expansion keeps currentTuple null exactly when
            // the input is used up, which both the loop test and the early return rely on.
            currentTuple = inputOperator.next();
            if (currentTuple!=null) inputCount++;
        }

        // The buffer can still be empty here only when the input is exhausted.
        if (bufferQueue.isEmpty()) return null;
        
        PalTuple tuple = bufferQueue.poll();
        if (debug) addTupleForDebugging(tuple);
        
        // A one-entry sequence is returned as its single item rather than as a sequence wrapper.
        if (tuple instanceof PalTupleSequence) {
            // hack to create a value item from a tuple if size == 1
            if (((PalTupleSequence) tuple).isSingletonSequence()) {
                return ((PalTupleSequence) tuple).getSingletonItemFromTuple();
            }
        }
        
        return tuple;
    }
    
    /**
     * Callers must have checked that the tuple is a PalTupleSequence, since the cast fails
     * otherwise.
     */
    private static ArrayList<PalTuple> unnestValue(PalTuple tuple) throws XTCexception {
        return ((PalTupleSequence)tuple).getAsArray();
    }
    
    /**
     * Replaces the column at unnestingPos with the columns of each nested tuple and copies the
     * columns before and after it. Example: inputTupleSize 3, unnestingPos 1 and groupTupleSize 2
     * give outputSize 4. items[0] is input column 0, items[1] and items[2] are nested columns 0
     * and 1, and input column 2 lands at 2+2-1 = 3. A value that is not a sequence returns the
     * input tuple unchanged as the only row.
     */
    public static ArrayList<PalTuple> unnestTuple(PalTuple tuple,
            int unnestingPos,
            int inputTupleSize, int groupTupleSize) throws XTCexception {
        PalItem value = tuple.getTupleItemAtPos(unnestingPos);
        ArrayList<PalTuple> unnestedTuples = new ArrayList<PalTuple>();
        if (!(value instanceof PalTupleSequence)) {
            unnestedTuples.add(tuple);
        } else {
            // One column is removed and groupTupleSize columns are added.
            int outputSize = inputTupleSize-1+groupTupleSize;
            ArrayList<PalTuple> nestedTuples = unnestValue(value);
            // left outer join semantics:
            // create a tuple with empty in case of nested tuple sequence
            if (nestedTuples.size() == 0) {
                PalItem[] items = new PalItem[outputSize];
                for (int z = 0; z < unnestingPos; ++z) {
                    items[z] = tuple.getTupleItemAtPos(z);
                }
                for (int z = 0; z < groupTupleSize; ++z) {
                    // Each group column gets its own new empty sequence, so the padded row shows
                    // that no nested tuple matched.
                    items[unnestingPos + z] = new PalTupleSequence();
                }
                // Columns after unnestingPos shift right by groupTupleSize-1.
                for (int z = unnestingPos + 1; z < inputTupleSize; ++z) {
                    items[z+groupTupleSize-1] = tuple.getTupleItemAtPos(z);
                }
                
                unnestedTuples.add(new PalTupleImpl(items));
                
            } else {
                // One output row per nested tuple, in sequence order; each nested tuple must have
                // at least groupTupleSize columns.
                for (PalTuple nestedTuple : nestedTuples) {
                    PalItem[] items = new PalItem[outputSize];
                    for (int z = 0; z < unnestingPos; ++z) {
                        items[z] = tuple.getTupleItemAtPos(z);
                    }
                    for (int z = 0; z < groupTupleSize; ++z) {
                        items[unnestingPos + z] = nestedTuple.getTupleItemAtPos(z);
                    }
                    for (int z = unnestingPos + 1; z < inputTupleSize; ++z) {
                        items[z+groupTupleSize-1] = tuple.getTupleItemAtPos(z);
                    }
                    
                    unnestedTuples.add(new PalTupleImpl(items));
                }
            }
        }
        
        return unnestedTuples;
    }

    @Override
    public void close() {
        if (debug) printReturnedTuples();
        // With the lookahead dropped, a later next returns null once any still-buffered tuples are
        // drained.
        currentTuple = null;
        inputOperator.close();
    }
    
    @Override
    public String toDotString() throws XTCexception {
        // Emits a Graphviz DOT node whose HTML-like label is a table of the unnesting parameters.
        // It then appends the input's DOT text and an edge to it, labelled with the input count
        // when that count is nonzero.
        String dot = "";
        
        String[] row1 = new String[] {"Unnest  ("+id+")"};
        String[] row2 = new String[] {"Unnesting Pos: ", unnestingPos+""};
        String[] row3 = new String[] {"Input Size: ", inputTupleSize+""};
        String[] row4 = new String[] {"Group Size: ", groupTupleSize+""};
                
        dot = getDotTableStart();
        dot += getDotTableRow(2,row1);
        dot += getDotTableRow(row2);
        dot += getDotTableRow(row3);
        dot += getDotTableRow(row4);
        dot += getDotTableEnd();
        dot = "node"+id+" [shape=\"box\",label=<"+dot+">,color=\""+DotColorManager.getColor("PalAbstractAxisOperator")+"\"];\n";
                
        dot += inputOperators[0].toDotString();
        String inputCountString = "";
        if (inputCount!=0) inputCountString = "[label=\" #Input: "+inputCount+"\"]";
        dot += "node"+id+" -> node"+inputOperators[0].getId()+inputCountString+";\n";
        
        return dot;
    }
    
    // getter methods
    public Queue<PalTuple> getBufferQueue() { return bufferQueue; }
    public PalOperator getInputOperator() { return inputOperator; }
    public int getMultiUnnest() { return multiUnnest; }
    public int getUnnestingPos() { return unnestingPos; }
    public int getInputTupleSize() { return inputTupleSize; }
    public int getGroupTupleSize() { return groupTupleSize; }
    public PalTuple getCurrentTuple() { return currentTuple; }
    
    // setter methods
    public void setBufferQueue(Queue<PalTuple> bufferQueue) { this.bufferQueue = bufferQueue; }
    public void setInputOperator(PalOperator inputOperator) { this.inputOperator = inputOperator; }
    public void setMultiUnnest(int multiUnnest) { this.multiUnnest = multiUnnest; }
    public void setUnnestingPos(int unnestingPos) { this.unnestingPos = unnestingPos; }
    public void setInputTupleSize(int inputTupleSize) { this.inputTupleSize = inputTupleSize; }
    public void setGroupTupleSize(int groupTupleSize) { this.groupTupleSize = groupTupleSize; }
    public void setCurrentTuple(PalTuple currentTuple) { this.currentTuple = currentTuple; }
}
