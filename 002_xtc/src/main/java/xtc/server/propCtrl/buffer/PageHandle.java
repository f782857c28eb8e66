/*
 * Wraps one page as a byte array and gives big-endian reads and writes of bits, bytes, shorts,
 * ints, longs and byte ranges at caller-given offsets. Every accessor reports to the shared
 * NativeTracer using the container and block of pageID, so init must set a PageID before any read
 * or write, and clear makes them fail again. Every write marks the handle modified through
 * Cachable, and setLSN ties the header LSN to Cachable's redo LSN. Latch-mode checks only log
 * errors, and most run only when DEBUG is true.
 */
package xtc.server.propCtrl.buffer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.trace.NativeTracer;
import xtc.server.taSvc.thread.Latch;
import xtc.server.taSvc.thread.LatchFactory;

/**
 * Smallest unit of usable storage within a transactional context.
 */
public class PageHandle extends Cachable
{
	/**
	 * Header bytes excluded from getNettoPageSize; within them init reads an id from bytes 0 to 3,
	 * getType reads byte 4, and the LSN occupies bytes 5 to 12.
	 */
	public static final int GENERAL_HEADER_SIZE = 16;
	public static final int TYPE_OFFSET = 4;
	public static final int LSN_OFFSET = 5;
	
	private static final Logger log = Logger.getLogger(PageHandle.class.getName());
	
	private static final boolean DEBUG = false;
	
	/**
	 * Created once per handle and final; the latch checks below only query its current mode.
	 */
	public final Latch latch;
	/**
	 * Public and replaceable through Page.setPage; the no-argument constructor leaves it null, so
	 * an array must be supplied before any access or size query.
	 */
	public byte[] page;
	
	private int containerNo;
	/**
	 * Null before init and after clear; every tracing accessor dereferences it.
	 */
	protected PageID pageID;
	private boolean safe;
	
	/** a possible caching object for specialized page access */
	private final AtomicReference<Object> cache = new AtomicReference<Object>();
	
	/**
	 * One tracer instance shared by all handles.
	 */
	public static final NativeTracer tracer = NativeTracer.getInstance();
	
	/**
	 * Constructor a new page handle for a pre-allocated page.
	 */
	public PageHandle(int id, int pageSize)
	{
		// Cachable starts redoLSN at Long.MAX_VALUE, meaning no redo point yet; the new array is
		// zero-filled by Java.
		super(id);
		
		this.page 	= new byte[pageSize];
		this.latch 	= LatchFactory.create();
		this.safe	= true; // default case
	}
	
	/**
	 * Constructor a new page handle for a yet to be allocated page.
	 */
	public PageHandle()
	{
		// Implicitly uses Cachable's no-argument constructor, so getID returns -1 for these
		// handles.
		this.latch 	= LatchFactory.create();
		this.safe	= true; // default case
	}
	
	public boolean isSafe() {
		return safe;
	}
	
	public void setSafe(boolean safe) {
		this.safe = safe;
	}
	
	private void checkPageHandleLatchedShared() {
		// Shared access is accepted under any of the three modes, since update and exclusive
		// latches also permit reading.
		if (!latch.isLatchedShared() && !latch.isLatchedUpdate() && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched shared", this));
		}
	}
	
	private void checkPageHandleLatchedExclusive() {
		if (!latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched exclusive", this));
		}
	}
	
	private void checkPageHandleLatchedUpdate() {
		if (!latch.isLatchedUpdate()) {
			log.error(String.format("Page %s is not latched update", this));
		}
	}
	
	public PageID getPageID() {
		return pageID;
	}

	@Deprecated
	public void init()
	{
		// Big-endian id from the first four bytes: 00 00 01 02 gives 258.
		int id = ((page[0] & 0xff) << 24) |
		 					((page[1] & 0xff) << 16) |
		 					((page[2] & 0xff) <<  8) |
		 					((page[3] & 0xff) <<  0);
		
		this.pageID = new PageID(id);
		// Clearing the cache matters because setCache only stores into an empty slot, so a cache
		// built for the previous page would otherwise stay.
		cache.set(null);
	}
	
	/**
	 *  Initializes this page with its PageID including a reference to its container.
	 *  
	 * @param pageID
	 */
	public void init(PageID pageID) {
		this.pageID = pageID;
		cache.set(null);
	}
	
	/**
	 * Clears the page handle. 
	 */
	public void clear() {
		
		// zero out page
		Arrays.fill(page, 0, page.length, (byte) 0);
		
		// Any read or write after this fails on pageID until init is called again; the cache slot
		// is left untouched.
		pageID = null;
		setRedoLSN(Long.MAX_VALUE);
		
		/** reset modified, deleted and new flag */
		resetFlags();
		
	}
	
	public boolean readBit(int offset, int bit)
	{
		// trace kind 2 marks a read access, 3 a write access
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.READ);
		
		// Bit 0 is the least significant: with page[offset] = 0x04, bit 2 shifts to 1 and returns
		// true.
		return ((page[offset] >>> bit) & 1) > 0;
	}

	public void writeBit(int offset, int bit, boolean value)
	{
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.UPDATE);
		
		// For bit 3 the mask is 0x08; setting ORs it in, clearing ANDs with ~mask, 0xF7.
		final byte mask = (byte) (1 << bit);
		
		byte newValue;
		
		if (value) {
			newValue = (byte) (mask | (page[offset]));
		} else {
			newValue = (byte) (~mask & (page[offset]));
		}
		
		page[offset] = newValue;
		
		// On a handle flagged deleted, setModified throws a RuntimeException after the byte has
		// already been stored.
		setModified(true); 	
	}
	
	public byte readByte(int offset)
	{
		if (DEBUG && !latch.isLatchedShared() && !latch.isLatchedUpdate() && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched shared", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.READ);
				
		return page[offset];
	}

	public short readShort(int offset)
	{
		if (DEBUG && !latch.isLatchedShared() && !latch.isLatchedUpdate() && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched shared", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.READ);
		
		// High byte first: 0x12 0x34 yields 0x1234 (4660), and 0xFF 0xFE yields -2 after the short
		// cast.
		return (short)(((page[offset] & 0xff) << 8) |
		 						   ((page[offset + 1] & 0xff) << 0));
	}

	public int readInt(int offset)
	{
		if (DEBUG && !latch.isLatchedShared() && !latch.isLatchedUpdate() && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched shared", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.READ);
		
		// Masking each byte with 0xff stops sign extension, so 0x80 contributes 0x80000000 rather
		// than filling the upper bits with ones.
		return ((page[offset] & 0xff) << 24) |
		 					   ((page[offset + 1] & 0xff) << 16) |
		 					   ((page[offset + 2] & 0xff) <<  8) |
		 					   ((page[offset + 3] & 0xff) <<  0);
	}

	public long readLong(int offset)
	{
		if (DEBUG && !latch.isLatchedShared() && !latch.isLatchedUpdate() && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched shared", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.READ);
		
		// Each byte is widened to long before shifting, because an int shift by 56 would be taken
		// modulo 32.
		return ((long)page[offset + 0] & 0xff) << 56 |
		 					  ((long)page[offset + 1] & 0xff) << 48 |
		 					  ((long)page[offset + 2] & 0xff) << 40 |
		 					  ((long)page[offset + 3] & 0xff) << 32 |
		 					  ((long)page[offset + 4] & 0xff) << 24 |
		 					  ((long)page[offset + 5] & 0xff) << 16 |
		 					  ((long)page[offset + 6] & 0xff) << 8  |
		 					  ((long)page[offset + 7] & 0xff) << 0;
	}

	public byte[] readBytes(int offset, int length)
	{
		if (DEBUG && !latch.isLatchedShared() && !latch.isLatchedUpdate()
				&& !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched shared", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.READ);
		
		// Returns a fresh copy, so changes to it do not reach the page; a range past the page end
		// makes arraycopy throw.
		byte[] bytes = new byte[length];
		System.arraycopy(page, offset, bytes, 0, length);
		
		return bytes;
	}

	public void writeByte(int offset, byte value)
	{
		if (DEBUG && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched exclusive", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.UPDATE);
		
		page[offset] = value;
		
		setModified(true); 	
	}

	public void writeShort(int offset, short value)
	{
		if (DEBUG && !latch.isLatchedExclusive()) {
			checkPageHandleLatchedExclusive();
		}

		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.UPDATE);
		
		// The size check only logs; with a 4096-byte page and offset 4095 the message is logged
		// and the store at offset + 1 then throws ArrayIndexOutOfBoundsException.
		if (page.length - offset < 2) {
			log.error(String.format("Not enough space in page to write 2 bytes at offset %s in page %s",
					offset, pageID));
		}

		page[offset] = (byte) ((value >> 8) & 0xff);
		page[offset + 1] = (byte) (value & 0xff);
		
		setModified(true); 	
	}

	public void writeInt(int offset, int value)
	{
		if (DEBUG && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched exclusive", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.UPDATE);
		
		if (page.length - offset < 4) {
			log.error(String.format("Not enough space in page to write 4 bytes at offset %s in page %s",
					offset, pageID));
		}

		page[offset] = (byte) ((value >> 24) & 0xff);
		page[offset + 1] = (byte) ((value >> 16) & 0xff);
		page[offset + 2] = (byte) ((value >> 8) & 0xff);
		page[offset + 3] = (byte) (value & 0xff);
		
		setModified(true); 	
	}

	public void writeLong(int offset, long value)
	{
		if (DEBUG && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched exclusive", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.UPDATE);
		
		if (page.length - offset < 8) {
			log.error(String.format("Not enough space in page to write 8 bytes at offset %s in page %s",
					offset, pageID));
		}

		// Arithmetic shifts copy the sign bit, but masking with 0xff keeps only the byte wanted,
		// highest first.
		page[offset] = (byte) ((value >> 56) & 0xffL);
		page[offset + 1] = (byte) ((value >> 48) & 0xffL);
		page[offset + 2] = (byte) ((value >> 40) & 0xffL);
		page[offset + 3] = (byte) ((value >> 32) & 0xffL);
		page[offset + 4] = (byte) ((value >> 24) & 0xffL);
		page[offset + 5] = (byte) ((value >> 16) & 0xffL);
		page[offset + 6] = (byte) ((value >> 8) & 0xffL);
		page[offset + 7] = (byte) (value & 0xffL);
		
		setModified(true); 	
	}

	public void replaceBytes(int offset, int oldLength, byte[] bytes)
	{
		if (DEBUG && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched exclusive", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.UPDATE);
		
		final int newLength = bytes.length;
		
		// verify that the page can hold the replaced bytes 
		if (oldLength < 0 ||
				oldLength > page.length ||
				offset + oldLength > page.length)
		{
			// Like the next check, this only logs; execution continues into the copies below.
			log.error(String.format("Cannot replace %s bytes in page %s (usable: %s bytes, page.length: %s bytes)",
					newLength, pageID, getNettoPageSize(), page.length
					));
		}
		
		if (offset + newLength > page.length) {
			log.error(String.format("Replacing %s bytes in page %s starting at offset %s exceeds page.length of %s bytes",
					newLength, pageID, offset, page.length));
		}
		
		// Growing shifts the tail right and drops bytes pushed past the end: page length 10,
		// offset 2, old 2, new 4 moves bytes 4..7 to 6..9 and discards the old bytes 8 and 9.
		// arraycopy handles the overlap as if through a temporary copy.
		if (oldLength < newLength) {
			
			// move old bytes to the right
			System.arraycopy(page, (offset + oldLength),
										     page, (offset + newLength), 
										     page.length - (offset + newLength));
			
		} else if (oldLength > newLength) {
			
			// move old bytes to the left
			System.arraycopy(page, (offset + oldLength),
										     page, (offset + newLength), 
										     page.length - (offset + oldLength));
			
			// set remaining bytes to zero
			Arrays.fill(page, page.length - (oldLength - newLength), page.length, (byte) 0);
			
		}
		
		// copy new bytes into page
		System.arraycopy(bytes, 0, page, offset, newLength);
		
		setModified(true); 	
	}

	/**
	 * With page length 10, offset 3 and length 2, bytes 5..9 move to 3..7 and bytes 8 and 9 become
	 * zero, so the page keeps its size.
	 */
	public void deleteBytes(int offset, int length)
	{		
		if (DEBUG && !latch.isLatchedExclusive()) {
			log.error(String.format("Page %s is not latched exclusive", this));
		}
		
		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.UPDATE);
		
		// verify that there are enough bytes in the page to delete
		if (length > page.length - offset) {
			// Only logged; the arraycopy below then gets a negative length and throws.
			log.error(String.format("Cannot delete %s bytes in page %s starting from offset %s because there are only %s to delete",
					length, pageID, offset, page.length - offset));
		}
				
		// overwrite "deleted" bytes with bytes behind
		System.arraycopy(page, offset + length, page, offset, page.length - (offset + length));
		
		// set released bytes to zero
		Arrays.fill(page, page.length - length, page.length, (byte) 0);
		
		setModified(true); 	
	}
	
	public int getPageSize()
	{
		// Includes the 16 header bytes.
		return page.length;
	}
	
	public int getNettoPageSize()
	{
		// A 4096-byte page gives 4080 usable bytes.
		return page.length - GENERAL_HEADER_SIZE;
	}

	public int getType()
	{
		// Masking turns the signed byte into a value from 0 to 255.
		return (page[TYPE_OFFSET] & 0xff);
	}

	@Deprecated
	private void setType(int type)
	{
		page[TYPE_OFFSET] = (byte)(type & 0xff);
	}

	public long getLSN()
	{
		// Same decoding as readLong at offset 5, but done inline so reading the LSN is not
		// reported to the tracer.
		return ((long)page[LSN_OFFSET + 0] & 0xff) << 56 |
					 ((long)page[LSN_OFFSET + 1] & 0xff) << 48 |
					 ((long)page[LSN_OFFSET + 2] & 0xff) << 40 |
					 ((long)page[LSN_OFFSET + 3] & 0xff) << 32 |
					 ((long)page[LSN_OFFSET + 4] & 0xff) << 24 |
					 ((long)page[LSN_OFFSET + 5] & 0xff) << 16 |
					 ((long)page[LSN_OFFSET + 6] & 0xff) << 8  |
					 ((long)page[LSN_OFFSET + 7] & 0xff) << 0;
	}

	public void setLSN(long lsn)
	{
		// writeLong traces the update and sets the modified flag before the redo check.
		writeLong(LSN_OFFSET, lsn);
		
		// Only the first LSN since the page was last made clean becomes the redo LSN: setLSN(100)
		// then setLSN(120) leaves redoLSN at 100 and the header at 120, until setModified(false)
		// resets it to Long.MAX_VALUE.
		if (getRedoLSN() == Long.MAX_VALUE) {
			setRedoLSN(lsn);
		}
	}
	
	@Override
	public String toString() {
		// Cachable does not override toString, so the last part is Object's class name and hash.
		return String.format("%s (pageHandle %s : %s)", pageID, getID(), super.toString());
	}

	public Object getCache() {
		return cache.get();
	}
	
	public void setCache(Object object) {
		// Only the first caller stores a value; later calls are ignored silently until init
		// empties the slot.
		cache.compareAndSet(null, object);
	}
}
