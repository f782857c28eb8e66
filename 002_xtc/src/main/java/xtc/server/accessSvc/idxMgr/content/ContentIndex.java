package xtc.server.accessSvc.idxMgr.content;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public interface ContentIndex {
    /**
     * Returns a builder that fills the given index number according to the definition.
     */
    IndexBuilder createBuilder(XTCtransaction ta, int indexNo, SingleIdxDefinition idxDef);
    
    /**
     * @param transaction the actual transaction
     * @param locator locating the document that has to be searched
     * @param indexNo the index number where to find the index
     * @param mode How to open the iterator
     * @param min Lowest search value
     * @param max Biggest search value (can be null)
     * @param minInc if lowest value should be included in the found set
     * @param maxInc if biggest value should be included in the found set
     * @throws IndexAccessException
     */
    public ContentIndexIterator open(XTCtransaction transaction, Locator locator, int indexNo,
            SearchMode mode, String min, String max, boolean minInc, boolean maxInc) throws IndexAccessException;
    /**
     * Integer-typed range search; parameters as for the string variant.
     */
    public ContentIndexIterator open(XTCtransaction transaction, Locator locator, int indexNo,
            SearchMode mode, int min, int max, boolean minInc, boolean maxInc) throws IndexAccessException;
    /**
     * Long-typed range search; parameters as for the string variant.
     */
    public ContentIndexIterator open(XTCtransaction transaction, Locator locator, int indexNo,
            SearchMode mode, long min, long max, boolean minInc, boolean maxInc) throws IndexAccessException;
    /**
     * Double-typed range search; parameters as for the string variant.
     */
    public ContentIndexIterator open(XTCtransaction transaction, Locator locator, int indexNo,
            SearchMode mode, double min, double max, boolean minInc, boolean maxInc) throws IndexAccessException;
    
    /**
     * Creates a listener that keeps the index described by idxDef in step with subtree changes in
     * the located document.
     */
    public SubtreeListener createListener(XTCtransaction transaction, ListenMode listenMode,
    		SingleIdxDefinition idxDef, Locator loc);
}
