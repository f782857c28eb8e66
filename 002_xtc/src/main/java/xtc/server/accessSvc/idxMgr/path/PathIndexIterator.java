/*
 * A cursor over path index entries: next advances and reports whether an entry is current, and
 * getDeweyID and getPCR decode that entry.
 */
package xtc.server.accessSvc.idxMgr.path;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.nodeSvc.XTCdeweyID;

public interface PathIndexIterator 
{
	public XTCdeweyID getDeweyID() throws IndexAccessException;
	
	public int getPCR() throws IndexAccessException;
	
	public void close() throws IndexAccessException;
	
	public boolean next() throws IndexAccessException;
}
