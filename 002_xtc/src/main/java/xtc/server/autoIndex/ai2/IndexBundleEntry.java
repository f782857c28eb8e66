package xtc.server.autoIndex.ai2;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;

/**
 * One index candidate of an {@link IndexBundle}: the document and the definition.
 */
public class IndexBundleEntry {

    private final Locator locator;

    private final SingleIdxDefinition sid;

    /**
     * Neither argument is checked for null.
     */
    public IndexBundleEntry(Locator locator, SingleIdxDefinition sid) {
        this.locator = locator;
        this.sid = sid;
    }

    public Locator getLocator() {
        return locator;
    }

    /**
     * @return the candidate definition itself (not a copy)
     */
    public SingleIdxDefinition getSid() {
        return sid;
    }
}
