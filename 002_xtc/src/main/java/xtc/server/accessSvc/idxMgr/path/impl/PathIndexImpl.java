/*
 * Path index front end over a single BPlusIndex built on the given buffer manager. Every builder,
 * iterator and listener it creates works on that one Index object. They differ only in the
 * transaction, definition and root page they carry.
 */
package xtc.server.accessSvc.idxMgr.path.impl;

import java.util.Set;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.idxMgr.path.PathIndex;
import xtc.server.accessSvc.idxMgr.path.PathIndexIterator;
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

public class PathIndexImpl implements PathIndex 
{
	private final Index index;
	
	public PathIndexImpl( BufferManager bufferMgr )
	{
		this.index = new BPlusIndex( bufferMgr );
	}

	@Override
	public IndexBuilder createBuilder( XTCtransaction ta, int ContainerNo, SingleIdxDefinition indexDef ) 
	{
		return new PathIndexBuilder( ta, this.index, ContainerNo, indexDef );
	}

	@Override
	public PathIndexIterator open( XTCtransaction ta, int docID, int rootPageNo, SearchMode mode, Set<Integer> pcrFilter) throws IndexAccessException 
	{
		PageID indexID = new PageID( rootPageNo );
		IndexIterator iterator = this.index.open(ta, indexID, mode, null, null, OpenMode.READ);
		
		// Decoding and PCR filtering happen in the wrapper, which also skips to the first matching
		// entry when it is created.
		return new PathIndexIteratorImpl( iterator, docID, pcrFilter );
	}

	@Override
	public SubtreeListener createListener( XTCtransaction ta, ListenMode mode, 
			SingleIdxDefinition indexDef, Locator locator ) 
	{
		// ta and locator are not passed on. The listener takes its target index ID and PCRs from
		// the definition.
		return new PathIndexListener( this.index, indexDef, mode );
	}
}
