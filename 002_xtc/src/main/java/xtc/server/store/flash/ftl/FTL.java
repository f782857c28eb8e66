/*
 * Contract for a layer exposing fixed-size pages: allocate a page index, release it, and read or
 * write whole pages.
 */
package xtc.server.store.flash.ftl;

import xtc.server.store.StoreException;

public interface FTL
{
	public int getPageSize();
	public int getPageCount();

	public int allocate() throws StoreException;
	public void release( int pageIndex ) throws StoreException;

	public void read( int pageIndex, byte[] data ) throws StoreException;
	public void write( int pageIndex, byte[] data ) throws StoreException;
}
