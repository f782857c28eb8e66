/*
 * Models one flash block as a list of equal segments, blockSize / segmentSize of them. Reads and
 * writes go to a single segment chosen by its index within the block, and erase zeroes every
 * segment.
 */
package xtc.server.store.flash.chip;

import java.util.ArrayList;
import java.util.List;

import xtc.server.store.FileException;

/**
 * Representing a block on a flash chip.
 */
public class Block
{
	private List<Segment> segments;
	private int blockSize;
	private int segmentSize;

	public Block( int blockSize, int segmentSize )
	{
		// Integer division drops any leftover bytes; for example, 10 / 4 gives 2 segments and 2
		// unused bytes.
		segments = new ArrayList<Segment>( blockSize / segmentSize );

		this.blockSize = blockSize;
		this.segmentSize = segmentSize;

		for( int i = 0; i < blockSize / segmentSize; i++ )
		{
			segments.add( new Segment( segmentSize ) );
		}
	}

	public void read( int index, byte[] buffer, int offset ) throws FileException
	{
		// An index outside 0 to segment count minus 1 throws IndexOutOfBoundsException from
		// List.get.
		segments.get( index ).read( buffer, offset );
	}

	public void read( int index, byte[] buffer ) throws FileException
	{
		read( index, buffer, 0 );
	}

	public void write( int index, byte[] buffer, int offset ) throws FileException
	{
		segments.get( index ).write( buffer, offset );
	}

	public void erase()
	{
		// Recomputes the same segment count as the constructor.
		for( int i = 0; i < blockSize / segmentSize; i++ )
			segments.get( i ).erase();
	}
}
