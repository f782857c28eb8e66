/*
 * Declares the three ways into a path index. createBuilder bulk-loads a new index from a stream of
 * document nodes. open reads an existing index back as a cursor, optionally limited to a set of
 * PCRs. createListener returns a hook that adds entries as nodes are inserted later.
 */
package xtc.server.accessSvc.idxMgr.path;

import java.util.Set;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public interface PathIndex 
{
	public IndexBuilder createBuilder( XTCtransaction ta, int ContainerNo, SingleIdxDefinition indexDef );
	
	public PathIndexIterator open( XTCtransaction ta, int docID, int rootPageNo, SearchMode mode, Set<Integer> pcrFilter ) throws IndexAccessException ;
	
	public SubtreeListener createListener( XTCtransaction ta, ListenMode mode, 
			SingleIdxDefinition indexDef, Locator locator );
}
