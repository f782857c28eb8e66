package xtc.server.accessSvc.index.impl.page;

import java.util.ArrayList;
import java.util.List;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.accessSvc.index.impl.PageType;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Decoded tree or leaf page of a B+ index. The entries are read from the page
 * when the context is built; changes are made on the entry list and written
 * back to the page with {@link #write()} (page latched exclusively).
 * 
 * <pre>
 * 0..15   general header (page id, type byte INDEX_TREE/INDEX_LEAF, LSN)
 * 16..19  entry count
 * 20      level (0 = leaf)
 * 21      key type id
 * 22      value type id
 * 23      flags: bit 0 unique, bit 1 key compression, bits 4..7 layout version
 * 24..27  leaf: previous leaf, tree page: leftmost child (-1 = none)
 * 28..31  leaf: next leaf (-1 = none)
 * 32..    entries: int key length, int value length, key, value
 * </pre>
 * 
 * The value of a tree page entry is the child page (4 bytes) followed by the
 * separator value (non-unique indexes only). A leaf value whose length is
 * stored negative (-(length + 1)) lies in a chain of overflow pages; inline
 * only the first overflow page (4 bytes) is kept. Overflow pages carry the
 * type byte {@link #OVERFLOW}, the number of bytes at 16 and the next
 * overflow page at 28; data starts at 32.
 */
public class IndexPage implements PageContext
{
	/** type byte of overflow pages */
	public static final byte OVERFLOW = 9;

	/**
	 * Offset of the first entry, 32 in the layout above; overflow pages start their data here too.
	 */
	public static final int HEADER_SIZE = PageHandle.GENERAL_HEADER_SIZE + PageType.getTypeHeaderSize(PageType.INDEX_LEAF);
	/**
	 * Two ints per entry: key length and value length.
	 */
	public static final int ENTRY_OVERHEAD = 8;
	public static final int NO_PAGE = -1;

	private static final int COUNT_OFFSET = 16;
	private static final int LEVEL_OFFSET = 20;
	private static final int KEYTYPE_OFFSET = 21;
	private static final int VALUETYPE_OFFSET = 22;
	private static final int FLAGS_OFFSET = 23;
	/**
	 * On tree pages this field holds the leftmost child, which getChild(-1) reads back.
	 */
	private static final int PREV_OFFSET = 24;
	private static final int NEXT_OFFSET = 28;

	/**
	 * One entry of a page; <code>overflowLength</code> is -1 for inline
	 * values, else the full length of the value whose first overflow page is
	 * <code>overflowPage</code>.
	 */
	public static class Slot
	{
		public final byte[] key;
		public final byte[] value;
		public final int overflowPage;
		public final int overflowLength;

		public Slot(byte[] key, byte[] value)
		{
			// An inline value has no overflow page and length -1, so isOverflow() is false.
			this(key, value, NO_PAGE, -1);
		}

		public Slot(byte[] key, byte[] value, int overflowPage, int overflowLength)
		{
			this.key = key;
			this.value = value;
			this.overflowPage = overflowPage;
			this.overflowLength = overflowLength;
		}

		public boolean isOverflow()
		{
			return overflowLength >= 0;
		}

		int storedSize()
		{
			// Inline only the 4-byte first page of an overflow value is stored. E.g. a 10-byte key
			// with a 20-byte inline value takes 8+10+20 = 38 bytes; as an overflow value it takes
			// 8+10+4 = 22.
			return ENTRY_OVERHEAD + key.length + (isOverflow() ? 4 : value.length);
		}

		/** same stored key and value */
		public boolean sameAs(Slot other)
		{
			return java.util.Arrays.equals(key, other.key) && java.util.Arrays.equals(value, other.value)
				&& overflowPage == other.overflowPage && overflowLength == other.overflowLength;
		}
	}

	private final Buffer buffer;
	private final XTCtransaction ta;
	private final PageHandle handle;
	private int level;
	private FieldType keyType;
	private FieldType valueType;
	private boolean unique;
	private boolean compressed;
	private int version;
	private int prev;
	private int next;
	private final List<Slot> slots;

	/**
	 * Decodes a fixed and latched index page.
	 * 
	 * @throws IndexOperationException if the page is no tree or leaf page
	 */
	public IndexPage(Buffer buffer, XTCtransaction ta, PageHandle handle) throws IndexOperationException
	{
		this.buffer = buffer;
		this.ta = ta;
		this.handle = handle;
		int type = handle.getType();
		if (type != PageType.INDEX_LEAF && type != PageType.INDEX_TREE)
		{
			throw new IndexOperationException("Page %s is no index page (type %s).", handle.getPageID(), type);
		}
		level = handle.readByte(LEVEL_OFFSET);
		keyType = FieldType.fromId(handle.readByte(KEYTYPE_OFFSET));
		valueType = FieldType.fromId(handle.readByte(VALUETYPE_OFFSET));
		// Masked to 0..255 so that the version in the high bits comes out as 0..15 even when bit 7
		// is set.
		int flags = handle.readByte(FLAGS_OFFSET) & 0xff;
		unique = (flags & 1) != 0;
		compressed = (flags & 2) != 0;
		version = flags >>> 4;
		prev = handle.readInt(PREV_OFFSET);
		next = handle.readInt(NEXT_OFFSET);
		int count = handle.readInt(COUNT_OFFSET);
		// Capacity count + 1 lets one more entry be added without the list regrowing.
		slots = new ArrayList<Slot>(count + 1);
		byte[] page = handle.page;
		// Entries are packed back to back with no offset table, so each entry is found by walking
		// the ones before it.
		int offset = HEADER_SIZE;
		for (int i = 0; i < count; i++)
		{
			int keyLength = readInt(page, offset);
			int valueLength = readInt(page, offset + 4);
			offset += ENTRY_OVERHEAD;
			byte[] key = new byte[keyLength];
			System.arraycopy(page, offset, key, 0, keyLength);
			offset += keyLength;
			// E.g. a stored length of -5001 means 5000 bytes in the chain, and -1 means a 0-byte
			// overflow value; 0 is an empty inline value.
			if (valueLength < 0)
			{
				slots.add(new Slot(key, null, readInt(page, offset), -(valueLength + 1)));
				offset += 4;
			}
			else
			{
				byte[] value = new byte[valueLength];
				System.arraycopy(page, offset, value, 0, valueLength);
				offset += valueLength;
				slots.add(new Slot(key, value));
			}
		}
	}

	/**
	 * Formats a fixed, exclusively latched page as an empty index page.
	 */
	public static IndexPage format(Buffer buffer, XTCtransaction ta, PageHandle handle, int level,
			FieldType keyType, FieldType valueType, boolean unique, boolean compressed, int version)
		throws IndexOperationException
	{
		// Level 0 gives a leaf page, any other level a tree page.
		handle.writeByte(PageHandle.TYPE_OFFSET, (byte) (level == 0 ? PageType.INDEX_LEAF : PageType.INDEX_TREE));
		handle.writeInt(COUNT_OFFSET, 0);
		handle.writeByte(LEVEL_OFFSET, (byte) level);
		handle.writeByte(KEYTYPE_OFFSET, (byte) keyType.ID);
		handle.writeByte(VALUETYPE_OFFSET, (byte) valueType.ID);
		// version must be 0..15: the byte cast drops anything shifted past bit 7.
		handle.writeByte(FLAGS_OFFSET, (byte) ((unique ? 1 : 0) | (compressed ? 2 : 0) | (version << 4)));
		handle.writeInt(PREV_OFFSET, NO_PAGE);
		handle.writeInt(NEXT_OFFSET, NO_PAGE);
		// Decodes the fresh header, so the returned page starts with no entries.
		return new IndexPage(buffer, ta, handle);
	}

	/**
	 * Turns this page into an empty page of the given level (keeps the index
	 * metadata).
	 */
	public void reformat(int level)
	{
		// Only the in-memory state changes, and write() must follow for it to reach the page.
		// Types and flags stay because write() never rewrites them.
		this.level = level;
		slots.clear();
		prev = NO_PAGE;
		next = NO_PAGE;
	}

	/**
	 * Writes header and entries back to the page.
	 * 
	 * @throws IndexOperationException if the entries do not fit
	 */
	public void write() throws IndexOperationException
	{
		// Checked before any byte is written, so entries that do not fit leave the page unchanged.
		if (getUsedSpace() > handle.getPageSize())
		{
			throw new IndexOperationException("Entries do not fit into page %s.", handle.getPageID());
		}
		// Rewritten because reformat may have turned a leaf into a tree page or back.
		handle.writeByte(PageHandle.TYPE_OFFSET, (byte) (level == 0 ? PageType.INDEX_LEAF : PageType.INDEX_TREE));
		handle.writeInt(COUNT_OFFSET, slots.size());
		handle.writeByte(LEVEL_OFFSET, (byte) level);
		handle.writeInt(PREV_OFFSET, prev);
		handle.writeInt(NEXT_OFFSET, next);
		byte[] page = handle.page;
		int offset = HEADER_SIZE;
		for (Slot slot : slots)
		{
			writeInt(page, offset, slot.key.length);
			// Must match the decoding in the constructor: an overflow length is stored as -(length
			// + 1).
			writeInt(page, offset + 4, slot.isOverflow() ? -(slot.overflowLength + 1) : slot.value.length);
			offset += ENTRY_OVERHEAD;
			System.arraycopy(slot.key, 0, page, offset, slot.key.length);
			offset += slot.key.length;
			if (slot.isOverflow())
			{
				writeInt(page, offset, slot.overflowPage);
				offset += 4;
			}
			else
			{
				System.arraycopy(slot.value, 0, page, offset, slot.value.length);
				offset += slot.value.length;
			}
		}
		// Zeroes the rest, so bytes of removed entries do not stay on the page.
		java.util.Arrays.fill(page, offset, page.length, (byte) 0);
		handle.setModified(true);
	}

	/** @return true if the entries plus <code>extra</code> bytes fit into the page */
	public boolean fits(int extra)
	{
		// extra is the stored size of an entry about to be added, e.g. storedSize(slot).
		return getUsedSpace() + extra <= handle.getPageSize();
	}

	/** @return stored size of an entry */
	public static int storedSize(Slot slot)
	{
		return slot.storedSize();
	}

	public List<Slot> getSlots()
	{
		return slots;
	}

	public Slot getSlot(int i)
	{
		return slots.get(i);
	}

	public PageHandle getHandle()
	{
		return handle;
	}

	public void setPrevious(int prev)
	{
		this.prev = prev;
	}

	public void setNext(int next)
	{
		this.next = next;
	}

	/** raw value of the previous leaf resp. the leftmost child */
	public int getPrevious()
	{
		return prev;
	}

	/** raw value of the next leaf */
	public int getNext()
	{
		return next;
	}

	/** @return child page of tree entry i, -1 = leftmost child */
	public int getChild(int i)
	{
		// Tree entry values start with the child page as a big-endian int; i = -1 gives the
		// leftmost child kept in the previous field.
		return (i < 0) ? prev : readInt(slots.get(i).value, 0);
	}

	/** @return separator value of tree entry i (empty for unique indexes) */
	public byte[] getSeparatorValue(int i)
	{
		byte[] v = slots.get(i).value;
		// Tree page entries only: a value shorter than 4 bytes gives a negative array size.
		byte[] sep = new byte[v.length - 4];
		System.arraycopy(v, 4, sep, 0, sep.length);
		return sep;
	}

	/** @return a tree page entry */
	public static Slot treeSlot(byte[] key, byte[] separatorValue, int child)
	{
		// E.g. child 12 with a 3-byte separator gives a 7-byte value: the 4-byte child, then the
		// separator.
		byte[] v = new byte[4 + separatorValue.length];
		writeInt(v, 0, child);
		System.arraycopy(separatorValue, 0, v, 4, separatorValue.length);
		return new Slot(key, v);
	}

	/** @return page ID of a raw page value, null for none */
	public static PageID toPageID(int value)
	{
		// -1 is the on-page "no page" marker.
		return (value == NO_PAGE) ? null : new PageID(value);
	}

	// PageContext

	public PageID getPageID()
	{
		return handle.getPageID();
	}

	public boolean isLeaf()
	{
		return level == 0;
	}

	public int getLevel()
	{
		return level;
	}

	public int getEntryCount()
	{
		return slots.size();
	}

	public byte[] getKey(int slot)
	{
		return slots.get(slot).key;
	}

	public byte[] getValue(int slot) throws IndexOperationException
	{
		Slot s = slots.get(slot);
		if (!s.isOverflow())
		{
			return s.value;
		}
		return readOverflow(buffer, ta, s.overflowPage, s.overflowLength);
	}

	public PageID[] getChildPageIDs()
	{
		if (isLeaf())
		{
			return new PageID[0];
		}
		// n entries give n + 1 children: the leftmost from the previous field, then one per entry.
		PageID[] children = new PageID[slots.size() + 1];
		for (int i = -1; i < slots.size(); i++)
		{
			children[i + 1] = new PageID(getChild(i));
		}
		return children;
	}

	public PageID[] getOverflowPageIDs() throws IndexOperationException
	{
		List<PageID> pages = new ArrayList<PageID>();
		if (isLeaf())
		{
			for (Slot s : slots)
			{
				if (s.isOverflow())
				{
					pages.addAll(overflowChain(buffer, ta, s.overflowPage));
				}
			}
		}
		return pages.toArray(new PageID[pages.size()]);
	}

	public PageID getNextPageID()
	{
		// Only leaves link to neighbours; on tree pages the previous field holds a child.
		return isLeaf() ? toPageID(next) : null;
	}

	public PageID getPreviousPageID()
	{
		return isLeaf() ? toPageID(prev) : null;
	}

	public FieldType getKeyType()
	{
		return keyType;
	}

	public FieldType getValueType()
	{
		return valueType;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public int getVersion()
	{
		return version;
	}

	public int getPageSize()
	{
		return handle.getPageSize();
	}

	public int getUsedSpace()
	{
		// Recomputed from the entry list, so it includes changes not yet written.
		int used = HEADER_SIZE;
		for (Slot slot : slots)
		{
			used += slot.storedSize();
		}
		return used;
	}

	public int getFreeSpace()
	{
		return handle.getPageSize() - getUsedSpace();
	}

	public int getCommonPrefixLength()
	{
		// Length of the key prefix shared by all entries, 0 for an empty page. E.g. keys "ab1",
		// "ab2", "a" give 1.
		if (slots.isEmpty())
		{
			return 0;
		}
		byte[] first = slots.get(0).key;
		int length = first.length;
		for (Slot slot : slots)
		{
			int i = 0;
			while (i < length && i < slot.key.length && slot.key[i] == first[i])
			{
				i++;
			}
			length = i;
		}
		return length;
	}

	public long getLSN()
	{
		return handle.getLSN();
	}

	// overflow pages

	/** usable bytes of an overflow page */
	public static int overflowCapacity(int pageSize)
	{
		// E.g. with the 32-byte header of the layout above, a 4096-byte page holds 4064 bytes of a
		// value.
		return pageSize - HEADER_SIZE;
	}

	/**
	 * Formats a fixed, exclusively latched page as overflow page holding
	 * <code>length</code> bytes of <code>data</code> from <code>offset</code>.
	 */
	public static void formatOverflow(PageHandle handle, byte[] data, int offset, int length, int nextPage)
	{
		handle.writeByte(PageHandle.TYPE_OFFSET, OVERFLOW);
		// On overflow pages this field holds the byte count of this chunk, not an entry count.
		handle.writeInt(COUNT_OFFSET, length);
		handle.writeInt(NEXT_OFFSET, nextPage);
		// length must not exceed overflowCapacity of the page size.
		System.arraycopy(data, offset, handle.page, HEADER_SIZE, length);
		handle.setModified(true);
	}

	/** @return the value stored in the overflow chain starting at <code>firstPage</code> */
	public static byte[] readOverflow(Buffer buffer, XTCtransaction ta, int firstPage, int length)
		throws IndexOperationException
	{
		byte[] value = new byte[length];
		int offset = 0;
		int page = firstPage;
		// Stops at the end of the chain or once length bytes are read; if the chain ends early,
		// the rest of the value stays zero.
		while (page != NO_PAGE && offset < length)
		{
			PageHandle h = fix(buffer, ta, page);
			// Each page is latched shared only while it is copied and is unfixed right after, so
			// at most one overflow page is fixed at a time.
			h.latch.latchShared();
			try
			{
				int n = h.readInt(COUNT_OFFSET);
				System.arraycopy(h.page, HEADER_SIZE, value, offset, n);
				offset += n;
				page = h.readInt(NEXT_OFFSET);
			}
			finally
			{
				// Unlatch before unfix; the finally releases both even if the copy throws.
				h.latch.unlatch();
				unfix(buffer, h);
			}
		}
		return value;
	}

	/** @return the pages of the overflow chain starting at <code>firstPage</code> */
	public static List<PageID> overflowChain(Buffer buffer, XTCtransaction ta, int firstPage)
		throws IndexOperationException
	{
		List<PageID> pages = new ArrayList<PageID>();
		int page = firstPage;
		while (page != NO_PAGE)
		{
			pages.add(new PageID(page));
			PageHandle h = fix(buffer, ta, page);
			h.latch.latchShared();
			try
			{
				page = h.readInt(NEXT_OFFSET);
			}
			finally
			{
				h.latch.unlatch();
				unfix(buffer, h);
			}
		}
		return pages;
	}

	private static PageHandle fix(Buffer buffer, XTCtransaction ta, int page) throws IndexOperationException
	{
		try
		{
			// BufferException is wrapped, so callers deal only with IndexOperationException.
			return buffer.fixPage(ta, new PageID(page));
		}
		catch (BufferException e)
		{
			throw new IndexOperationException(e, "Could not fix overflow page %s.", new PageID(page));
		}
	}

	private static void unfix(Buffer buffer, PageHandle h) throws IndexOperationException
	{
		try
		{
			buffer.unfixPage(h);
		}
		catch (BufferException e)
		{
			throw new IndexOperationException(e, "Could not unfix overflow page %s.", h.getPageID());
		}
	}

	// byte helpers (big endian, offsets and lengths are full ints)

	public static int readInt(byte[] b, int offset)
	{
		// Big-endian; & 0xff stops each byte from sign-extending. E.g. bytes 00 00 01 02 give 258.
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
			| ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	public static void writeInt(byte[] b, int offset, int value)
	{
		// The byte casts keep the low 8 bits of each shift; -1, the NO_PAGE marker, is written as
		// FF FF FF FF.
		b[offset] = (byte) (value >>> 24);
		b[offset + 1] = (byte) (value >>> 16);
		b[offset + 2] = (byte) (value >>> 8);
		b[offset + 3] = (byte) value;
	}
}
