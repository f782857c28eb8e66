/*
 * Sorts and projects the input stream. `open()` reads every input tuple and builds a flat tuple
 * for each one: the projected values fill the leading slots and the sort-key values fill the
 * trailing slots. The buffered tuples are sorted by those trailing slots only if the input was
 * found to be out of order. `next()` then returns them one by one, keeping only the leading
 * projected slots. The sort and projection expressions are transformed once, in the constructor.
 * `open()` must run before `next()`, because it fills the array that `next()` reads.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpec;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Physical Query Algebra Sort Project Operator.
 *
 */
public class PalSortProjectOperator extends PalAbstractOperator implements PalOperator {

    /**
     * Working buffer of the flat tuples built in `open()`. It is cleared at the start of every
     * `open()`.
     */
    private ArrayList<PalTuple> tuples;
    /**
     * Snapshot of the buffer in output order, which `next()` reads. It is null until `open()` and
     * again after `close()`.
     */
    private PalTuple array[] = null;
    /**
     * Index of the tuple last returned by `next()`. It is -1 before the first call.
     */
    private int pos;
    private ArrayList<PalExpression> sortExpressions;
    private ArrayList<PalExpression> projExpressions;
    /**
     * Slot indices kept by `next()`. They select the projected values and drop the trailing
     * sort-key slots.
     */
    private int[] projectPositions;
    /**
     * One modifier per sort expression, in the same order. The comparator treats 0 as ascending
     * and 1 as descending.
     */
    private ArrayList<Integer> modifiers;
    private int startIndex;
    private boolean stable;
    private QgmSortingSpecification sortSpec;
    private QgmProjectionSpecification projSpec;
    private PalTupleGenerator tupGen;

    /**
     * Constructor
     */
    public PalSortProjectOperator(XTCxqueryContext context, QgmSortingSpecification qsp, QgmProjectionSpecification qpd,
                                  PalOperator input, PalTupleGenerator tupGen, boolean useTupleBrowsing) throws XTCexception {
        super(context, input, useTupleBrowsing);

        tuples = new ArrayList<PalTuple>();
        pos = -1;
        // The sort in `open()` is stable whatever this flag says, because `Arrays.sort` on object
        // arrays is guaranteed stable.
        stable = qsp.isStable();
        modifiers = qsp.getModifiers();
        sortSpec = qsp;
        projSpec = qpd;
        this.tupGen = tupGen;

        // transform the expressions in the sorting spec:
        sortExpressions = new ArrayList(qsp.getSortExpressions().size());
        // Each QGM sort expression is transformed against `tupGen` into an evaluable expression.
        // List order is kept, so sort expression i pairs with `modifiers.get(i)`.
        for (QgmExpression sortExpression: qsp.getSortExpressions()) {
            PalExpression tmp = sortExpression.transform(context, tupGen);
            sortExpressions.add(tmp);
        }

        projExpressions = new ArrayList(qpd.getOutputExpressions().size());
        for (QgmExpression projExpression: qpd.getOutputExpressions()) {
            PalExpression tmp = projExpression.transform(context, tupGen);
            projExpressions.add(tmp);
        }
        // Identity mapping over the projected slots. For example, two projection expressions and
        // one sort expression give flat tuples of width 3 and `projectPositions` `{0, 1}`.
        projectPositions = new int[projExpressions.size()];

        for (int i = 0; i < projectPositions.length; i++)
            projectPositions[i] = i;
    }

    /**
     * sort the input
     **/
    public void open() throws XTCexception {

        PalItem values[];
        tuples.clear();
        input.open();

        // stays true as long as the input arrives already in sort order
        boolean sorted = true;
        // The comparator starts at index `projExpressions.size()`, so only the sort-key slots take
        // part in comparisons.
        SortingComparator comp = new SortingComparator(projExpressions.size(), modifiers);
        PalTupleImpl previousTuple = null;

        PalTuple nextTuple = input.next();
        PalTuple ctxTuple = null;
        // When `operatesOnInput` is set, each input tuple is the context for evaluating the
        // expressions. Otherwise the context stays null for every row.
        if (operatesOnInput) {
            ctxTuple = nextTuple;
        }

        while (nextTuple != null) {
            // Layout is projected values first, at indices 0..p-1, then sort keys at p..p+s-1.
            values = new PalItem[projExpressions.size() + sortExpressions.size()];

            for (int i = 0; i < projExpressions.size(); i++) {
                PalExpression expr = projExpressions.get(i);
                PalTuple nestedTuple = expr.evaluate(context, ctxTuple);

                // Each projection expression must yield exactly one item per input tuple.
                values[i] = nestedTuple.getSingletonItemFromTuple();
            }
            for (int i = 0; i < sortExpressions.size(); i++) {
                PalTuple val = sortExpressions.get(i).evaluate(context, ctxTuple);
                
                // A sort value may arrive as a sequence. Only a singleton sequence is accepted,
                // and its single item is unwrapped; any longer or empty sequence makes the whole
                // `open()` fail.
                if (val instanceof PalTupleSequence) {
                    PalTupleSequence v = (PalTupleSequence) val;
                    if (!v.isSingletonSequence()) {
                    	System.out.println("tuple "+val.toString(""));
                    	throw new XTCexception("PalSortProjectOperator [open] Sorting on sequence sort values not implemented yet.");
                    }
                    values[projExpressions.size() + i] = v.getFromSequence(0).getSingletonItemFromTuple();
                } else {
                    values[projExpressions.size() + i] = val.getSingletonItemFromTuple();
                }
            }
            PalTupleImpl currentTuple = new PalTupleImpl(values);

            // Cheap pre-check on neighbouring tuples. For ascending keys 1, 3, 2, `compare(3, 2)`
            // is greater than 0, so `sorted` becomes false. Equal neighbours do not clear the
            // flag, and skipping the sort then keeps input order, just as a stable sort would.
            if (sorted && previousTuple != null && (comp.compare(previousTuple, currentTuple) > 0))
                sorted = false;
            previousTuple = currentTuple;

            tuples.add(currentTuple);
            inputCount++;
            // get next tuple:
            nextTuple = input.next();
            if (operatesOnInput) {
                ctxTuple = nextTuple;
            }
        }
        array = new PalTuple[tuples.size()];
        array = tuples.toArray(array);
        // The sort runs only when the pre-check saw an inversion. Ties keep their input order
        // because `Arrays.sort` on objects is stable.
        if (!sorted)
            Arrays.sort(array, new SortingComparator(projExpressions.size(), modifiers));
    }

    /**
     * Fetch next tuple
     * This operator gets buffered tuple from the internal data structure.
     **/
    public PalTuple next() throws XTCexception {
        // `pos` keeps advancing past the end, so every call after the last tuple returns null.
        pos++;
        if (pos >= array.length) {
            return null;
        }
        // Projection drops the trailing sort-key slots.
        PalTuple tuple = array[pos].project(projectPositions);
        // A single projected value is returned as the bare item rather than as a one-slot tuple.
        if (tuple.isSingletonTuple()) {
            PalItem item = tuple.getSingletonItemFromTuple();
            if (debug)
                addTupleForDebugging(item);
            return item;
        }
        if (debug)
            addTupleForDebugging(tuple);
        return tuple;
    }

    /**
     * close the operator.
     **/
    public void close() {
        // Resetting the position lets a later `open()` start reading from the first tuple again.
        pos = -1;
        array = null;
        input.close();
        if (debug)
            printReturnedTuples();
    }

    /**
     * Create a graphviz string for visualizing the operator.
     **/
    public String toDotString() throws XTCexception {
        String ret = "";

        String[] row0 = { "Sort Project (" + getId() + ")" };
        ret = getDotTableStart() + getDotTableRow(2, row0);

        if (sortExpressions != null) {
            int i = 0;
            for (PalExpression expr: sortExpressions) {
                // `modifiers` is read in parallel with `sortExpressions`, so each label row shows
                // that key's direction.
                String[] rowi = { "Sort by: ", expr.toString() + " " + XTCxqueryOrderSpec.getModifierName(modifiers.get(i++))};
                ret += getDotTableRow(rowi);
            }
        }
        if (projExpressions != null) {
            for (PalExpression expr: projExpressions) {
                String[] rowi = { "Project: ", expr.toString() };
                ret += getDotTableRow(rowi);
            }
        }

        String[] row4 = { "Stable: ", String.valueOf(stable)};
        ret += getDotTableRow(row4);

        ret += getDotTableEnd();
        ret = "node" + getId() + " [shape=\"box\",label=<" + ret + ">,color=\"" + DotColorManager.getColor("PalAbstractAxisOperator") + "\"];\n";

        // call the child nodes:
        ret += input.toDotString();
        // The edge to the child is labelled with the number of tuples read, but only when that
        // count is non-zero.
        ret += "node" + getId() + " -> node" + input.getId() + (inputCount != 0 ? "[label=\" #Input: " + inputCount + "\"]" : "") + ";\n";

        return ret;
    } // end toDotString

    public ArrayList<PalTuple> getTuples() {
        return tuples;
    }

    public PalTuple[] getArray() {
        return array;
    }

    public int getPos() {
        return pos;
    }

    public ArrayList<PalExpression> getSortExpressions() {
        return sortExpressions;
    }

    public ArrayList<PalExpression> getProjExpressions() {
        return projExpressions;
    }

    public int[] getProjectPositions() {
        return projectPositions;
    }

    public ArrayList<Integer> getModifiers() {
        return modifiers;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public boolean isStable() {
        return stable;
    }

    public void setTuples(ArrayList<PalTuple> tuples) {
        this.tuples = tuples;
    }

    public void setArray(PalTuple[] array) {
        this.array = array;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setSortExpressions(ArrayList<PalExpression> sortExpressions) {
        this.sortExpressions = sortExpressions;
    }

    public void setProjExpressions(ArrayList<PalExpression> projExpressions) {
        this.projExpressions = projExpressions;
    }

    public void setProjectPositions(int[] projectPositions) {
        this.projectPositions = projectPositions;
    }

    public void setModifiers(ArrayList<Integer> modifiers) {
        this.modifiers = modifiers;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setStable(boolean stable) {
        this.stable = stable;
    }

    public QgmSortingSpecification getSortSpec() {
        return sortSpec;
    }

    public QgmProjectionSpecification getProjSpec() {
        return projSpec;
    }

    public void setSortSpec(QgmSortingSpecification sortSpec) {
        this.sortSpec = sortSpec;
    }

    public void setProjSpec(QgmProjectionSpecification projSpec) {
        this.projSpec = projSpec;
    }

    public PalTupleGenerator getTupGen() {
        return tupGen;
    }

    public void setTupGen(PalTupleGenerator tupGen) {
        this.tupGen = tupGen;
    }

    /**
     * Compares flat tuples lexicographically over the slots from `startIndex` to the end, which
     * are the sort keys.
     */
    private class SortingComparator implements Comparator {

        private int startIndex;
        private ArrayList<Integer> modifiers;

        public SortingComparator(int startIndex, ArrayList<Integer> mods) {
            this.startIndex = startIndex;
            this.modifiers = mods;
        }

        public int compare(Object obj1, Object obj2) {
            try {
                PalTuple tuple1 = (PalTuple) obj1;
                PalTuple tuple2 = (PalTuple) obj2;
                PalItem item1 = null;
                PalItem item2 = null;

                // The first differing key decides the result. For example, with modifier 1 and
                // keys 5 versus 7, `compareTo` is negative and is negated to positive, so 7 is
                // placed before 5.
                for (int i = startIndex; i < tuple1.tupleSize(); i++) {
                    int res;
                    item1 = tuple1.getTupleItemAtPos(i);
                    item2 = tuple2.getTupleItemAtPos(i);
                    if ((res = item1.compareTo(item2)) != 0) {
                        // modifier 0: ascending, modifier 1: descending
                        if (modifiers.get(i - startIndex) == 0)
                            return res;
                        else if (modifiers.get(i - startIndex) == 1)
                            return -res;
                    }
                }
            } catch (XTCexception e) {
                // `Comparator.compare` cannot throw a checked exception, so the `XTCexception` is
                // wrapped. It then propagates out of `open()`, either from `Arrays.sort` or from
                // the pre-check.
                throw new ClassCastException(e.toString());
            }
            // Reached when every sort key is equal, so such tuples count as ties.
            return 0;
        }
    }
}
