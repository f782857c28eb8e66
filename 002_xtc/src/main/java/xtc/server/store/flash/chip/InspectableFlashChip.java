/*
 * Hooks for inspecting a flash chip's operation counts and a segment's data.
 */
package xtc.server.store.flash.chip;

public interface InspectableFlashChip
{
	public void getSegmentWriteCount();
	public void getSegmentReadCount();
	public void getBlockEraseCount();
	
	public byte[] getData( int segmentIndex, int offset );
}
