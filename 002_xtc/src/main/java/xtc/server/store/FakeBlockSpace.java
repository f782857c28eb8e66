/*
 * BlockSpace that does nothing. Every query returns 0 or false, and every other call ignores its
 * arguments without throwing.
 */
package xtc.server.store;

public class FakeBlockSpace implements BlockSpace
{
	/**
	 * Returns block 0 whatever size is requested.
	 */
	@Override
	public int allocate( int size ) throws StoreException { return 0; }
	
	@Override
	public void close() throws StoreException {}
	
	@Override
	public void create( int sizeOfBlock, int sizeOfHeader, double sizeRatio ) throws StoreException {}
	
	@Override
	public int getId() { return 0; }

	/**
	 * Always reports open, even after close.
	 */
	@Override
	public boolean isClosed() { return false; }

	@Override
	public boolean isUsed( int number ) { return false; }

	@Override
	public void open() throws StoreException {}
	
	/**
	 * Leaves the buffer untouched.
	 */
	@Override
	public void read( int number, byte[] buffer ) throws StoreException {}
	
	@Override
	public void release( int number ) throws StoreException {}
	
	@Override
	public int sizeOfBlock() throws StoreException { return 0; }
	
	@Override
	public int sizeOfHeader() { return 0; }
	
	@Override
	public void write( int number, byte[] buffer ) throws StoreException {}
}
