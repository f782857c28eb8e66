package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

/**
 * Physical Query Algebra Split Reference, forwarding to a split adapter.
 *
 */
public class PalSplitRef implements PalOperator {

    private PalSplitAdapter splitOp;
    private int qgmID;

    public PalSplitRef(int qgmID) {
        this.qgmID = qgmID;
    }

    @Override
    public void open() throws XTCexception {
        splitOp.open();
    }

    @Override
    public PalTuple next() throws XTCexception {
        return splitOp.next();
    }

    @Override
    public void close() {
        splitOp.close();
    }

    @Override
    public String toDotString() throws XTCexception {
        return splitOp.toDotString();
    }

    @Override
    public PalOperator clone() {
        PalSplitRef clone = new PalSplitRef(qgmID);
        // The clone receives a cloned adapter, which in turn wraps a cloned split operator, so the
        // two references do not share read state.
        clone.setSplitAdapter((PalSplitAdapter) splitOp.clone());
        return clone;
    }

    public void setSplitAdapter(PalSplitAdapter splitOp) {
        this.splitOp = splitOp;
    }

    protected int getQgmID() {
        return qgmID;
    }

    @Override
    public int getId() {
        return splitOp.getId();
    }
}
