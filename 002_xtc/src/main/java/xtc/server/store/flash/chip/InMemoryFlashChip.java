/*
 * Simulates a flash chip in memory as a list of Blocks made of Segments, splitting a global
 * segment index into a block and a segment within it. After each read, write or erase, it
 * busy-waits until a fixed delay has passed since the call began, to imitate device timing. Each
 * call increments its counter first, so calls that later throw are counted too.
 */
package xtc.server.store.flash.chip;

import java.util.ArrayList;
import java.util.List;

import xtc.server.store.FileException;
import xtc.server.store.StoreException;

public class InMemoryFlashChip implements FlashChip
{
	/**
	 * Delays in nanoseconds, compared against System.nanoTime: 25 µs per segment read, 200 µs per
	 * segment write, 2 ms per block erase.
	 */
	private static final int DELAY_SEGMENT_READ = 25000;
	private static final int DELAY_SEGMENT_WRITE = 200000;
	private static final int DELAY_BLOCK_ERASE = 2000000;

	private List<Block> blocks;
	private final int blockSize;
	private final int segmentSize;
	private final int segmentsPerBlock;

	private int readCount = 0;
	private int writeCount = 0;
	private int eraseCount = 0;

	public InMemoryFlashChip( int blockCount, int blockSize, int segmentSize ) throws StoreException
	{
		// Rejects sizes that do not divide evenly; 4096 and 512 pass, but 4096 and 1000 leave 96
		// and throw.
		if( blockSize % segmentSize > 0 )
			throw new StoreException( String.format("%d is not an integer multiple of %d", blockSize, segmentSize ) );

		blocks = new ArrayList<Block>( blockCount );

		for( int i = 0; i < blockCount; i++ )
		{
			blocks.add( new Block( blockSize, segmentSize ) );
		}

		this.blockSize = blockSize;
		this.segmentSize = segmentSize;

		this.segmentsPerBlock = blockSize / segmentSize;
	}

	public int getBlockCount()
	{
		return this.blocks.size();
	}

	public int getSegmentCount()
	{
		return this.blocks.size() * segmentsPerBlock;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public int getSegmentSize()
	{
		return segmentSize;
	}

	public void read( int segmentIndex, byte[] buffer, int offset ) throws FileException
	{
		readCount++;

		long eTime, sTime = System.nanoTime();
		// The buffer must have at least one segment of room after offset.
		if( buffer.length - offset < segmentSize )
			throw new FileException( "Invalid block size." );

		// With 8 segments per block, index 37 maps to block 37 / 8 = 4 and segment 37 % 8 = 5.
		blocks.get( segmentIndex / segmentsPerBlock ).read( segmentIndex % segmentsPerBlock, buffer, offset );

		// The deadline counts from the start of the call, so copying time is included and the loop
		// only spins for what remains.
		eTime = sTime + InMemoryFlashChip.DELAY_SEGMENT_READ;
		while( System.nanoTime() < eTime );
	}

	public void read( int segmentIndex, byte[] buffer ) throws FileException
	{
		read( segmentIndex, buffer, 0 );
	}

	public void write( int segmentIndex, byte[] buffer, int offset ) throws FileException
	{
		writeCount++;

		long eTime, sTime = System.nanoTime();
		if( buffer.length - offset < segmentSize )
			throw new FileException( "Invalid block size." );

		blocks.get( segmentIndex / segmentsPerBlock ).write( segmentIndex % segmentsPerBlock, buffer, offset );

		eTime = sTime + InMemoryFlashChip.DELAY_SEGMENT_WRITE;
		while( System.nanoTime() < eTime );
	}

	public void write( int segmentIndex, byte[] buffer ) throws FileException
	{
		write( segmentIndex, buffer, 0 );
	}

	public void erase( int blockIndex )
	{
		eraseCount++;

		long eTime, sTime = System.nanoTime();
		blocks.get( blockIndex ).erase();

		eTime = sTime + InMemoryFlashChip.DELAY_BLOCK_ERASE;
		while( System.nanoTime() < eTime );
	}
}
