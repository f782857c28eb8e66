/*
 * Stores one segment's bytes. A write ORs into the existing data, so bits can only be set until
 * erase zeroes them again.
 */
package xtc.server.store.flash.chip;

/**
 * Representation of a segment on a flash chip.
 */
public class Segment
{
	private byte[] data;

	public Segment( int size )
	{
		data = new byte[size];
	}

	public void read( byte[] buffer, int offset )
	{
		for( int j = 0; j < data.length; j++ )
			buffer[offset + j] = data[j];
	}

	public void write( byte[] buffer, int offset )
	{
		// Bitwise OR means writing 0x0F over 0xF0 yields 0xFF rather than replacing it.
		for( int j = 0; j < buffer.length && j < data.length; j++ )
			data[j] |= buffer[offset + j];
	}

	public void erase()
	{
		for( int j = 0; j < data.length; j++ )
			data[j] = 0;
	}
}
