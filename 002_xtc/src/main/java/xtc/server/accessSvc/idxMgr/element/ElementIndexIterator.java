package xtc.server.accessSvc.idxMgr.element;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.nodeSvc.XTCdeweyID;

/**
 * Iterates over the element nodes of one name.
 */
public interface ElementIndexIterator {

	/** @return the current node, null when the iterator is exhausted */
	public XTCdeweyID getDeweyID() throws IndexAccessException;

	/**
	 * Moves to the following node; afterwards getDeweyID returns it, or null at the end.
	 */
	public boolean next() throws IndexAccessException;

	public void close() throws IndexAccessException;
}
