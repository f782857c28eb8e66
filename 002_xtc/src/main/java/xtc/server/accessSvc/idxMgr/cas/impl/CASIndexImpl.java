/*
 * Each CASIndexImpl owns a single B+ index built on the given buffer manager, and every builder,
 * iterator and listener it creates works on that same index. The tree to use is chosen per call by
 * a root page id, not stored here. The four open methods share one pattern: turn the root page id
 * into a PageID, encode the lower bound as a start key, open a read-mode index iterator, and wrap
 * it with the typed bounds and flags.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

import java.util.Set;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.cas.CASIndex;
import xtc.server.accessSvc.idxMgr.cas.CASIndexIterator;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

/**
 * Implementation of the common base interface of all cas index implementations. 
 */
public class CASIndexImpl implements CASIndex {
	// the content index
	private final Index index;


    /**
     * Create a new cas-index impl.
     * 
     * @param bufferManager The buffer manager for managing the buffer pool pages.
     */
    public CASIndexImpl(BufferManager bufferManager) {
        // The only state of this class; it is never replaced after construction.
        this.index = new BPlusIndex(bufferManager);
    }
    
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexBuilder createBuilder(XTCtransaction transaction, int indexId,  
			SingleIdxDefinition indexDefinition, Locator locator) {
		// The builder gets the shared index plus the caller's id, definition and locator, so
		// entries it writes land in this same index.
		return new CASIndexBuilder(transaction, this.index, indexId, indexDefinition, locator);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public CASIndexIterator open(XTCtransaction transaction, int indexId, int rootPageId, 
			SearchMode searchMode, String lowerBound, String upperBound, boolean lowerEq, boolean  upperEq, 
			Set<Integer> eventSelector) throws IndexAccessException {
        // prepare lower bound
		PageID rootPage = new PageID(rootPageId);
		// A null lower bound yields a null start key rather than an encoded empty value.
		byte[] indexLowerBound = (lowerBound != null) ? XTCcalc.getBytes(lowerBound) : null;
		
		// Only the lower bound becomes a byte key; the upper key is always null, so the upper
		// bound and both inclusiveness flags reach only the CASIndexIteratorImpl, in their typed
		// form.
		IndexIterator iter = this.index.open(transaction, rootPage, searchMode, indexLowerBound, null, OpenMode.READ);
		return new CASIndexIteratorImpl(iter, indexId, eventSelector, lowerBound, upperBound, lowerEq, upperEq);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public CASIndexIterator open(XTCtransaction transaction, int indexId, int rootPageId, 
			SearchMode searchMode, double lowerBound, double upperBound, boolean lowerEq, boolean  upperEq, 
			Set<Integer> eventSelector) throws IndexAccessException {
        // prepare lower bound
		PageID rootPage = new PageID(rootPageId);
		// -1 works as the "no lower bound" marker: lowerBound -1.0 gives a null start key, while
		// 5.0 gives the bytes from XTCcalc.getBytes(5.0).
		byte[] indexLowerBound = (lowerBound != (-1)) ? XTCcalc.getBytes(lowerBound) : null;
		
		IndexIterator iter = this.index.open(transaction, rootPage, searchMode, indexLowerBound, null, OpenMode.READ);
		return new CASIndexIteratorImpl(iter, indexId, eventSelector, lowerBound, upperBound, lowerEq, upperEq);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CASIndexIterator open(XTCtransaction transaction, int indexId, int rootPageId, 
			SearchMode searchMode, int lowerBound, int upperBound, boolean lowerEq, boolean  upperEq, 
			Set<Integer> eventSelector) throws IndexAccessException {
        // prepare lower bound
		PageID rootPage = new PageID(rootPageId);
		// Same -1 marker as the double variant, so a lower bound of exactly -1 is passed as a null
		// start key.
		byte[] indexLowerBound = (lowerBound != (-1)) ? XTCcalc.getBytes(lowerBound) : null;
		
		IndexIterator iter = this.index.open(transaction, rootPage, searchMode, indexLowerBound, null, OpenMode.READ);
		return new CASIndexIteratorImpl(iter, indexId, eventSelector, lowerBound, upperBound, lowerEq, upperEq);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CASIndexIterator open(XTCtransaction transaction, int indexId, int rootPageId, 
			SearchMode searchMode, long lowerBound, long upperBound, boolean lowerEq, boolean  upperEq, 
			Set<Integer> eventSelector) throws IndexAccessException {
        // prepare lower bound
		PageID rootPage = new PageID(rootPageId);
		// Same -1 marker, compared as a long.
		byte[] indexLowerBound = (lowerBound != (-1)) ? XTCcalc.getBytes(lowerBound) : null;
		
		IndexIterator iter = this.index.open(transaction, rootPage, searchMode, indexLowerBound, null, OpenMode.READ);
		return new CASIndexIteratorImpl(iter, indexId, eventSelector, lowerBound, upperBound, lowerEq, upperEq);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SubtreeListener createListener(XTCtransaction transaction, ListenMode listenMode,
			SingleIdxDefinition indexDefinition, Locator locator) {
		// Unlike the builder, the listener is given neither the transaction nor the locator, only
		// the shared index, the definition and the listen mode.
		return new CASIndexListener(this.index, indexDefinition, listenMode);
	}

}
