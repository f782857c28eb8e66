/*
 * Contract for a flash chip whose reads and writes address a global segment index, whose erases
 * address a block index, and whose sizes are in bytes.
 */
package xtc.server.store.flash.chip;

import xtc.server.store.FileException;

public interface FlashChip
{
	public int getBlockCount();
	public int getSegmentCount();
	
	public int getBlockSize();
	public int getSegmentSize();
	
	public void read( int segmentIndex, byte[] buffer, int offset ) throws FileException;
	public void read( int segmentIndex, byte[] buffer ) throws FileException;
	
	public void write( int segmentIndex, byte[] buffer, int offset ) throws FileException;
	public void write( int segmentIndex, byte[] buffer ) throws FileException;
	
	/**
	 * Takes a block index, not a segment index, and clears every segment in that block.
	 */
	public void erase( int blockIndex );
}
