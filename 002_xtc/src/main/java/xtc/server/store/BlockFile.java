package xtc.server.store;

/**
 * A file of fixed-size blocks; block n lives at byte offset n * blockSize.
 */
public interface BlockFile {

	/**
	 * Opens the file.
	 * 
	 * @param autoSync
	 *            sync after every write
	 */
	public void open(boolean autoSync) throws FileException;

	/** Syncs (unless autoSync) and closes the file. */
	public void close() throws FileException;

	/**
	 * The number of blocks the file currently holds.
	 */
	public int getBlockCnt() throws FileException;

	/**
	 * The buffer holds exactly one block.
	 */
	public void read(int blockNumber, byte[] buffer) throws FileException;

	public void write(int blockNumber, byte[] buffer) throws FileException;

	/**
	 * Forces written blocks to the device.
	 */
	public void sync() throws FileException;
}
