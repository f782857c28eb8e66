package xtc.server.autoIndex.ai2;

import java.util.ArrayList;
import java.util.List;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;

/**
 * The index candidates chosen by a candidate handler, in the order they were added.
 */
public class IndexBundle {

    /**
     * Keeps insertion order and allows duplicate entries.
     */
    private final List<IndexBundleEntry> entries = new ArrayList<IndexBundleEntry>();

    public IndexBundle() {
    }

    public void add(Locator locator, SingleIdxDefinition sid) {
        entries.add(new IndexBundleEntry(locator, sid));
    }

    public int size() {
        return entries.size();
    }

    public List<IndexBundleEntry> getEntries() {
        // The list itself, not a copy: changes made through it change the bundle.
        return entries;
    }
}
