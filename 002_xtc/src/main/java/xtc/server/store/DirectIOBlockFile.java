/*
 * Reads and writes fixed-size blocks of one file through native methods from the DirectIO library,
 * placing each block at its number times the block size. The opened flag must be true before read,
 * write or getBlockCnt will run, so open comes first and close last, and a second open or close
 * throws. With autoSync, each write is followed by a sync; without it, data is synced only at
 * close. Each native call reports failure by returning -1, which its wrapper turns into a
 * FileException.
 */
package xtc.server.store;

public class DirectIOBlockFile implements BlockFile
{	
	// Internals
	private static final int ERROR = -1;
	
	// Default Properties
	private String fileName;
	private final int blockSize;
	
	// File Properties
	private int fileDescriptor;
	
	// Internal flags
	private boolean opened;
	/**
	 * Set on each open and read by close and write to decide when to sync.
	 */
	private boolean autoSync;
	
	public DirectIOBlockFile( String fileName, int blockSize )
	{	
		this.fileName = fileName;
		this.blockSize = blockSize;
		
		opened = false;
		
		// Runs on every construction; System.loadLibrary throws UnsatisfiedLinkError if the
		// library cannot be found.
		System.loadLibrary( "DirectIO" );
	}
	
	/* (non-Javadoc)
	 * @see xtc.server.store.BlockFile#close()
	 */
	public void close() throws FileException
	{
		if( !opened ) throw new FileException( "File has already been closed" );
		
		// Without autoSync, writes made since open are synced here, before the descriptor is
		// closed.
		if( ! autoSync ) sync();
		
		if( close( fileDescriptor ) == ERROR ) throw new FileException( "Could not close file" );
		
		opened = false;
	}

	/* (non-Javadoc)
	 * @see xtc.server.store.BlockFile#getBlockCnt()
	 */
	public int getBlockCnt() throws FileException {

		if( !opened ) throw new FileException( "File has not been opened" );

		int blockCount = getBlockCount( fileDescriptor, blockSize );

		if( blockCount == ERROR ) throw new FileException( "Could not calculate block count" );

		return blockCount;
	}
	
	/* (non-Javadoc)
	 * @see xtc.server.store.BlockFile#open(boolean)
	 */
	public void open( boolean autoSync ) throws FileException
	{
		if( opened ) throw new FileException( "File has already been opened" );
		
		this.autoSync = autoSync;

		fileDescriptor = open( fileName );
		
		if( fileDescriptor == ERROR ) throw new FileException( "File could not be opened" );
		
		opened = true;
	}
	
	/* (non-Javadoc)
	 * @see xtc.server.store.BlockFile#read(int, byte[])
	 */
	public void read( int blockNumber, byte[] buffer )
			throws FileException
	{
		if( !opened ) throw new FileException( "File has not been opened" );

		// A buffer must hold exactly one block, so partial or oversized transfers are rejected
		// before the native call.
		if( buffer.length != blockSize ) throw new FileException( "invalid block size" );
		
		// The cast to long keeps the offset from overflowing int; for example, block 600000 at
		// 4096 bytes is offset 2457600000, above Integer.MAX_VALUE.
		if( read( fileDescriptor, blockNumber * (long) blockSize, buffer ) == ERROR ) throw new FileException( "Could not read file" );
	}

	/* (non-Javadoc)
	 * @see xtc.server.store.BlockFile#sync()
	 */
	public void sync( ) throws FileException
	{
		if( sync( fileDescriptor ) == ERROR ) throw new FileException( "Could not sync file" );
	}
	
	/* (non-Javadoc)
	 * @see xtc.server.store.BlockFile#write(int, byte[])
	 */
	public void write( int blockNumber, byte[] buffer )
			throws FileException
	{
		if( !opened ) throw new FileException( "File has not been opened" );

		if( buffer.length != blockSize ) throw new FileException( "invalid block size" );
		
		if( write( fileDescriptor, blockNumber * (long) blockSize, buffer ) == ERROR ) throw new FileException( "Could not write to file" );
		
		if( autoSync ) sync();
	}
	
	/***************** Native Methods *****************/
	private native int open( String path );

	private native int close( int descriptor );

	private native int read( int descriptor, long offset, byte[] buffer );

	private native int write( int descriptor, long offset, byte[] buffer );

	private native int getBlockCount( int descriptor, int blockSize );
	
	private native int sync( int descriptor );
}
