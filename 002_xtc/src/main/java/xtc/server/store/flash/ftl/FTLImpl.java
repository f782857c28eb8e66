package xtc.server.store.flash.ftl;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import xtc.server.store.FileException;
import xtc.server.store.StoreException;
import xtc.server.store.flash.chip.FlashChip;

/**
 * Pages are 8 consecutive segments; clean pages may be written directly, while dirty pages need
 * their whole block erased and rewritten.
 */
public class FTLImpl implements FTL
{
	private final int PAGE_HEADER_SIZE = 0;
	private final int pPageCount;
	private final int lPageCount;
	private final int pageSize;
	private final int SEGMENTS_PER_PAGE = 8;
	private final int PAGES_PER_BLOCK;

	private Set<Integer> cleanPages; // free pages
	private Set<Integer> dirtyPages; // in use pages

	private FlashChip flash;

	public FTLImpl( FlashChip flash ) throws StoreException
	{
		this.flash = flash;

		// let's try to align blocks to logical pages
		if( flash.getBlockSize() % SEGMENTS_PER_PAGE > 0 )
			throw new StoreException( "Cannot align pages to blocks" );

		// pages are multiples of segments
		pageSize = SEGMENTS_PER_PAGE * flash.getSegmentSize();
		// With 64 segments the chip holds 8 pages; leftover segments are never used.
		pPageCount = flash.getSegmentCount() / SEGMENTS_PER_PAGE;
		lPageCount = (pPageCount - PAGE_HEADER_SIZE);

		PAGES_PER_BLOCK = flash.getBlockSize() / pageSize;

		cleanPages = new TreeSet<Integer>();
		dirtyPages = new TreeSet<Integer>();

		// TODO read header blocks from flash for correctness

		for( int i = 0; i < pPageCount; i++ )
			cleanPages.add( i );
	}

	/**
	 * Gets the count of logical pages of the FTL.
	 * 
	 * @return int
	 */
	public int getPageCount()
	{
		return this.lPageCount;
	}

	public int getPageSize()
	{
		return this.pageSize;
	}

	/**
	 * Gets the next available logical page.
	 * 
	 * @return int
	 * @throws StoreException
	 */
	public int allocate() throws StoreException
	{
		// Returns the lowest clean page but does not mark it; it stays clean until written, so
		// repeated calls return the same page.
		Iterator<Integer> it = cleanPages.iterator();
		if( it.hasNext() )
			return it.next();

		throw new StoreException( "Device is full!" );
	}

	/**
	 * Releases a given pageIndex; currently does nothing.
	 * 
	 * @param pageIndex
	 * @throws StoreException
	 */
	public void release( int pageIndex ) throws StoreException
	{
		return;
	}

	/**
	 * Reads a given pageIndex and writes the content in the byte[] buffer.
	 * 
	 * @param pageIndex
	 * @param buffer
	 * @throws StoreException
	 */
	public void read( int pageIndex, byte[] buffer ) throws StoreException
	{
		read( pageIndex, buffer, 0 );
	}

	/**
	 * Reads a given pageIndex and writes the content in the byte[] buffer
	 * starting form the offset.
	 * 
	 * @param pageIndex
	 * @param buffer
	 * @param offset
	 * @throws StoreException
	 */
	public void read( int pageIndex, byte[] buffer, int offset ) throws StoreException
	{
		// The buffer must hold a full page from offset onward.
		if( buffer.length - offset < pageSize )
			throw new StoreException( "Page has invalid size" );

		// convert the pageIndex to a segment offset
		int sOffset = pageIndex * SEGMENTS_PER_PAGE;

		for( int s = 0; s < SEGMENTS_PER_PAGE; s++ )
		{
			try
			{
				flash.read( sOffset + s, buffer, offset + s * flash.getSegmentSize() );
			}
			catch( FileException e )
			{
				throw new StoreException( e );
			}
		}
	}

	/**
	 * Writes a buffer to a given page.
	 * 
	 * @param pageIndex
	 * @param buffer
	 * @throws StoreException
	 */
	public void write( int pageIndex, byte[] buffer ) throws StoreException
	{
		write( pageIndex, buffer, 0 );
	}

	/**
	 * Writes a buffer with a given offset.
	 * 
	 * @param pageIndex
	 * @param buffer
	 * @param offset
	 * @throws StoreException
	 */
	private void write( int pageIndex, byte[] buffer, int offset ) throws StoreException
	{
		if( buffer.length - offset < pageSize )
			throw new StoreException( "Page has invalid size" );

		// clean pages can be written directly
		if( cleanPages.contains( pageIndex ) )
		{
			// convert pid to sid
			int sOffset = pageIndex * SEGMENTS_PER_PAGE;

			for( int s = 0; s < SEGMENTS_PER_PAGE; s++ )
			{
				try
				{
					flash.write( sOffset + s, buffer, offset + s * flash.getSegmentSize() );
				}
				catch( FileException e )
				{
					throw new StoreException( e );
				}
			}

			dirtyPages.add( pageIndex );
			cleanPages.remove( pageIndex );
		}
		else
		{
			// no in place updates: read the whole block, patch the page,
			// erase the block and write it back
			// TODO integrate wear leveling

			int b = pageIndex / PAGES_PER_BLOCK;
			int pOffset = b * PAGES_PER_BLOCK;
			byte[] bBuffer = new byte[flash.getBlockSize()];

			// Copies the pages before the target into the block buffer; the target page is then
			// taken from the caller's data.
			for( int i = 0; i < pageIndex - pOffset; i++ )
				read( pOffset + i, bBuffer, i * pageSize );

			for( int i = 0; i < pageSize; i++ )
				bBuffer[(pageIndex - pOffset) * pageSize + i] = buffer[i];

			for( int i = pageIndex - pOffset + 1; i < PAGES_PER_BLOCK; i++ )
				read( pOffset + i, bBuffer, i * pageSize );

			// Erase has to follow the reads, otherwise the neighbouring pages would be lost.
			eraseBlock( b );

			// Every page of the block is now clean, so each recursive write takes the direct path
			// and marks it dirty again.
			for( int i = 0; i < PAGES_PER_BLOCK; i++ )
				write( pOffset + i, bBuffer, i * pageSize );
		}
	}

	/**
	 * Erases a given block and marks its pages clean.
	 * 
	 * @param blockIndex
	 */
	private void eraseBlock( int blockIndex ) throws StoreException
	{
		flash.erase( blockIndex );

		// Pages in block b are b*PAGES_PER_BLOCK up to the next block's first page, e.g. with 4
		// per block, block 3 covers pages 12..15.
		int lp = blockIndex * PAGES_PER_BLOCK;
		for( int i = lp; i < lp + PAGES_PER_BLOCK; i++ )
		{
			cleanPages.add( i );
			dirtyPages.remove( i );
		}
	}
}
