package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

/**
 * Physical Query Algebra Split Adapter, giving one consumer its own read
 * position on a shared split operator.
 *
 */
public class PalSplitAdapter implements PalOperator {

    protected PalSplitOperator splitOp;

    /**
     * Registers itself on construction, so the split operator counts this adapter when deciding
     * whether all readers are closed.
     */
    public PalSplitAdapter(PalSplitOperator splitOp) {
        this.splitOp = splitOp;
        splitOp.addSplitAdaper(this);
    }

    @Override
    public int getId() {
        return splitOp.getId();
    }

    @Override
    public void open() throws XTCexception {
        splitOp.open(this);
    }

    @Override
    public PalTuple next() throws XTCexception {
        return splitOp.next(this);
    }

    @Override
    public void close() {
        splitOp.close(this);
    }

    @Override
    public String toDotString() throws XTCexception {
        return splitOp.toDotString();
    }

    @Override
    public PalOperator clone() {
        // The clone gets a cloned split operator with its own adapter map and buffer.
        return new PalSplitAdapter((PalSplitOperator) splitOp.clone());
    }

}
