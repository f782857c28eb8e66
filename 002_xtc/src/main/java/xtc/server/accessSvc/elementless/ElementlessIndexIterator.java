package xtc.server.accessSvc.elementless;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;

/**
 * Iterator of an ElementlessIndex.
 */
public interface ElementlessIndexIterator extends IndexIterator
{
	/**
	 * Inserts the record like insert and removes the record of the ancestor
	 * of <code>key</code> at <code>level</code> if it precedes the new record
	 * (an empty element that now gets content has no record anymore).
	 */
	public void insertPrefixAware(byte[] key, byte[] value, int level) throws IndexAccessException;
}
