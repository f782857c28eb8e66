package xtc.server.autoIndex.ai2;

import xtc.server.XTCexception;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;

/**
 * Hands out the IDs of virtual (not materialized) index candidates. The IDs come from the range
 * whose highest byte is 0x7F (start value of the catalog counter); the counter is kept in the
 * catalog and written back on shutdown.
 */
public class VirtualIndexIDManager {

    /** highest byte of every virtual index ID */
    private static final int VIRTUAL_ID_MASK = 0xFF000000;
    /**
     * Start value of the counter, so the first ID handed out is 0x7F000001.
     */
    private static final int VIRTUAL_ID_PREFIX = 0x7F000000;

    private final MetaDataMgr metaDataMgr;

    private final XTCtaMgr taMgr;

    /** the last ID handed out */
    private int counter;

    public VirtualIndexIDManager(MetaDataMgr metaDataMgr, XTCtaMgr taMgr) throws TransactionException {
        this.metaDataMgr = metaDataMgr;
        this.taMgr = taMgr;
        this.counter = metaDataMgr.getCatalogMgr().getVirtualIndexIDCounter();
        // a catalog created at install still holds 0 (never set); start at the range as a read one does
        if (counter == 0)
            counter = VIRTUAL_ID_PREFIX;
    }

    /**
     * @return a new virtual index ID
     */
    public synchronized int getNextVirtualIndexID() {
        // Pre-increment keeps counter at the last ID handed out. The range holds 0xFFFFFF IDs,
        // from 0x7F000001 up to 0x7FFFFFFF.
        return ++counter;
    }

    /**
     * @return true if the ID is one handed out by this manager
     */
    public static boolean isIDVirtual(int idxNo) {
        // Only the highest byte is compared: 0x7F000005 is virtual, 0x01000005 is not.
        return (idxNo & VIRTUAL_ID_MASK) == VIRTUAL_ID_PREFIX;
    }

    /**
     * Writes the counter to the catalog in a transaction of its own.
     */
    public synchronized void shutdown() throws XTCexception {
        try {
            // Its own transaction commits the counter independently of any transaction of the
            // caller.
            XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
            metaDataMgr.getCatalogMgr().setVirtualIndexIDCounter(tx, counter);
            tx.commit();
        } catch (TransactionException e) {
            // Only TransactionException is wrapped; other XTCexceptions pass through unchanged.
            throw new XTCexception(e);
        }
    }
}
