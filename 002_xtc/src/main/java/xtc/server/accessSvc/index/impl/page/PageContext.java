package xtc.server.accessSvc.index.impl.page;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Read access to one index page (tree page, leaf page) as handed to an
 * IndexVisitor; the page is fixed and latched while the context is used.
 */
public interface PageContext
{
	/**
	 * ID of the page this context reads; it stays the same while the context is used.
	 */
	public PageID getPageID();

	/** @return true for a leaf page */
	public boolean isLeaf();

	/** @return 0 for a leaf, the distance to the leaves for a tree page */
	public int getLevel();

	/**
	 * Number of entries on the page, which bounds the slot numbers getKey and getValue take.
	 */
	public int getEntryCount() throws IndexOperationException;

	/** @return the key of entry <code>slot</code> (the separator key in a tree page) */
	public byte[] getKey(int slot) throws IndexOperationException;

	/** @return the value of entry <code>slot</code> of a leaf page (overflow values are read in full) */
	public byte[] getValue(int slot) throws IndexOperationException;

	/** @return the child pages of a tree page (the leftmost first) */
	public PageID[] getChildPageIDs() throws IndexOperationException;

	/** @return the overflow pages holding large values of a leaf page */
	public PageID[] getOverflowPageIDs() throws IndexOperationException;

	/** @return next leaf in key order or null */
	public PageID getNextPageID();

	/** @return previous leaf in key order or null */
	public PageID getPreviousPageID();

	/**
	 * Type of the keys of the index this page belongs to.
	 */
	public FieldType getKeyType();

	public FieldType getValueType();

	public boolean isUnique();

	public boolean isCompressed();

	/** @return the page layout version (PageContextFactory.type when the index was created) */
	public int getVersion();

	/**
	 * Size of the page in bytes; used and free space are measured against it.
	 */
	public int getPageSize();

	/** @return bytes used by headers and entries */
	public int getUsedSpace() throws IndexOperationException;

	public int getFreeSpace() throws IndexOperationException;

	/** @return length of the longest prefix common to all keys of the page */
	public int getCommonPrefixLength() throws IndexOperationException;

	/**
	 * Log sequence number stored in the page.
	 */
	public long getLSN();
}
