/*
 * Narrows both open variants of Index to return ElementlessIndexIterator, so writers can insert
 * prefix aware without casting the iterator.
 */
package xtc.server.accessSvc.elementless;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Index of elementless records: its iterators can insert prefix aware.
 */
public interface ElementlessIndex extends Index
{
	@Override
	public ElementlessIndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode,
			byte[] lowKey, byte[] highKey, OpenMode openMode)
		throws IndexAccessException;

	/**
	 * Same narrowing for the variant that also takes a meta page and a log sequence number.
	 */
	@Override
	public ElementlessIndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode,
			byte[] lowKey, byte[] highKey, OpenMode openMode,
			PageID forMetaPage, long forLsn)
		throws IndexAccessException;
}
