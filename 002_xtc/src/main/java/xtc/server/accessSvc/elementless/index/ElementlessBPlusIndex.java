package xtc.server.accessSvc.elementless.index;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.elementless.ElementlessIndex;
import xtc.server.accessSvc.elementless.ElementlessIndexIterator;
import xtc.server.accessSvc.elementless.ElementlessNodeBuilder;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

/**
 * B+ tree holding the records of elementless documents.
 */
public class ElementlessBPlusIndex extends BPlusIndex implements ElementlessIndex
{
	private final ElementlessNodeBuilder nodeBuilder;

	public ElementlessBPlusIndex(BufferManager bufferManager, ElementlessNodeBuilder nodeBuilder)
	{
		super(bufferManager);
		this.nodeBuilder = nodeBuilder;
	}

	@Override
	public ElementlessIndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode, byte[] lowKey, byte[] highKey, OpenMode openMode) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	@Override
	public ElementlessIndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode, byte[] lowKey, byte[] highKey, OpenMode openMode, PageID forMetaPage, long forLsn) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}
}
