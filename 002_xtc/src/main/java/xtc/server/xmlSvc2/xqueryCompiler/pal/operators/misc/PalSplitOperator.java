/*
 * Lets several `PalSplitAdapter` readers share one input operator. Each tuple is pulled from the
 * input once and appended to a shared buffer, and each adapter keeps its own read position in a
 * map. A null position means the adapter is registered but not open, or already closed; -1 means
 * it is open but has read nothing yet. The first adapter `open()` opens the input and creates the
 * buffer. The input is closed and the buffer dropped only once every registered adapter is closed.
 * The plain `open()` and `next()` reject direct use.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Physical Query Algebra Split Operator, buffering its input so that
 * several split adapters can read it independently.
 *
 */
public class PalSplitOperator implements PalTupleGenerator {

    private boolean opened;
    private int id;
    protected PalOperator input;
    /**
     * Read position per adapter, used as an index into the buffer.
     */
    private HashMap<PalSplitAdapter, Integer> splitAdapters;
    private ArrayList<PalTuple> buffer;
    private boolean wasDotPrinted;
    private XTCxqueryContext context;
    private long inputCount = 0;

    /**
     * Counts adapter `close()` calls. It serves as a quick test before the map is scanned.
     */
    private int closedCounter;

    public PalSplitOperator(XTCxqueryContext context) throws XTCexception {
        id = context.getPalId();
        this.context = context;
        splitAdapters = new HashMap();
        closedCounter = 0;
        wasDotPrinted = false;
    }

    public void setInputOperator(QgmTupleVariable tupleVar, PalOperator operator) {
        input = operator;
    }

    public void addSplitAdaper(PalSplitAdapter splitAdapter) {
        // Registering with a null position makes `next()` return null for this adapter until it is
        // opened.
        splitAdapters.put(splitAdapter, null);
    }

    public void open(PalSplitAdapter splitAdapter) throws XTCexception {
        // Resets this adapter to the start of the buffer, even if other adapters have already read
        // further.
        splitAdapters.put(splitAdapter, -1);

        // Only the first open since the last full close opens the input and creates a fresh
        // buffer.
        if (!opened) {
            input.open();
            opened = true;
            buffer = new ArrayList();
        }
    }

    public PalTuple next(PalSplitAdapter splitAdapter) throws XTCexception {
        PalTuple result = null;
        Integer pos = splitAdapters.get(splitAdapter);
        // An adapter that is not open gets null without touching the input.
        if (pos == null) {
            return null;
        } else {
            pos++;
            splitAdapters.put(splitAdapter, pos);
        }

        // A reader behind the frontier replays the buffer, while a reader at the frontier pulls
        // from the input and appends. For example, if A has read 3 tuples, B's first `next()` gets
        // `buffer[0]`, and A's fourth call, with `pos` 3 equal to the buffer size, reads the
        // input.
        if (pos < buffer.size()) {
            // Fetch a tuple from an internal buffer
            result = buffer.get(pos);
        } else if (pos == buffer.size()) {
            // Fetch input
            result = input.next();

            // At end of input the position has still advanced. Later calls therefore land past the
            // buffer and return null without asking the input again.
            if (result == null) {
                return null;
            } else {
                inputCount++;
                buffer.add(result);
            }
        }
        return result;
    }

    public void close(PalSplitAdapter splitAdapter) {
        splitAdapters.put(splitAdapter, null);
        closedCounter++;

        // Skips the scan while fewer closes have been seen than there are adapters.
        if (closedCounter < splitAdapters.size()) {
            return;
        }

        // The shared input may be closed only when every adapter's position is null.
        boolean allClosed = true;
        for (PalSplitAdapter key : splitAdapters.keySet()) {
            if (splitAdapters.get(key) != null) {
                allClosed = false;
                break;
            }
        }

        if (allClosed) {
            input.close();
            // Clearing `opened` makes the next adapter `open()` reopen the input and start a new
            // buffer.
            buffer = null;

            opened = false;
        }
    }

    /**
     * Create a graphviz string for visualizing the operator.
     *
     */
    @Override
    public String toDotString() throws XTCexception {
        String ret = "";

        // Several adapters delegate here, so the node and its subtree are emitted only on the
        // first call and later calls return an empty string.
        if (!wasDotPrinted) {
            String[] row0 = {"Split (" + getId() + ")"};

            ret = PalAbstractOperator.getDotTableStart() + PalAbstractOperator.getDotTableRow(2, row0);
            ret += PalAbstractOperator.getDotTableEnd();
            ret = "node" + getId() + " [shape=\"box\",label=<" + ret + ">,color=\""
                    + DotColorManager.getColor(this) + "\"];\n";

            // call the child nodes:
            if (input != null) {
                ret += input.toDotString();
                ret += "node" + getId() + " -> node" + input.getId() + (inputCount != 0 ? "[label=\" #Input: " + inputCount + "\"]" : "") + ";\n";
            }

            wasDotPrinted = true;

            return ret;
        } else {
            return "";
        }
    } // end toDotString

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void open() throws XTCexception {
        // Callers must go through `open(PalSplitAdapter)`, so that each reader gets its own
        // position.
        throw new XTCexception("May not be called directly on a pal split operator.");
    }

    @Override
    public PalTuple next() throws XTCexception {
        throw new XTCexception("May not be called directly on a pal split operator.");
    }

    @Override
    public void close() {
    }

    @Override
    public PalTuple getContextTuple() {
        return null;
    }

    @Override
    public PalOperator clone() {
        try {
            PalSplitOperator clone = new PalSplitOperator(context);

            clone.opened = opened;
            clone.closedCounter = closedCounter;

            clone.id = id;
            // The input subtree is cloned as well, so the clone reads from its own operator.
            clone.input = input.clone();

            // The clone gets its own adapter map (its readers register on it) and a copy of the
            // buffer, so their positions and buffered tuples are independent.
            clone.splitAdapters = new HashMap();
            clone.buffer = (buffer == null) ? null : new ArrayList(buffer);

            clone.wasDotPrinted = wasDotPrinted;

            return clone;
        } catch (XTCexception ex) {
            ex.printStackTrace();
            return input;
        }
    }

    public void setInput(PalOperator input) {
        this.input = input;
    }

}
