package xtc.server.autoIndex.ai2.listVersion;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;

/**
 * A pre-index created by the list-based candidate handler for one list entry.
 */
public class AIIndex extends SingleIdxDefinition {

    private static final long serialVersionUID = 1L;

    /** the list entry this pre-index was created for */
    private final transient AIListEntry entry;

    public AIIndex(AIListEntry entry, IndexBuilder.TYPE type) {
        super(type);
        this.entry = entry;
    }

    /**
     * The entry is transient, so an index read back through Java serialization returns null here.
     */
    public AIListEntry getEntry() {
        return entry;
    }
}
