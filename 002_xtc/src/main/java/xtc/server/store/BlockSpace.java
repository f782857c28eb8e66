package xtc.server.store;

/**
 * A container of fixed-size blocks, numbered from 0.
 */
public interface BlockSpace {

	/**
	 * Creates the container (replacing an existing one) with the given number
	 * of free blocks; the space stays closed.
	 */
	public void create(int sizeOfBlock, int initialBlocks, double extRatio)
			throws StoreException;

	/**
	 * Create leaves the space closed, so open must come before allocate, read or write.
	 */
	public void open() throws StoreException;

	public void close() throws StoreException;

	public boolean isClosed();

	public int getId();

	public int sizeOfBlock() throws StoreException;

	public int sizeOfHeader();

	/**
	 * Allocates the block with the given number, or the lowest free block for
	 * -1.
	 * 
	 * @return the allocated block number
	 */
	public int allocate(int blockNo) throws StoreException;

	/**
	 * A released number becomes free again for allocate(-1).
	 */
	public void release(int blockNo) throws StoreException;

	public boolean isUsed(int blockNo);

	public void read(int blockNo, byte[] buffer) throws StoreException;

	public void write(int blockNo, byte[] buffer) throws StoreException;
}
