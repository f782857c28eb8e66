/*
 * Implements a B+ tree index over buffer pages, where the root page ID names the index and each
 * page repeats its metadata. Public operations first resolve the buffer and read the metadata from
 * the root. Reads then descend with shared latch coupling through locate, and writes latch the
 * whole root-to-leaf path exclusively in insertEntry or deleteEntry, splitting upward through
 * insertInto. A Cursor keeps only a Position (page, slot index, slot, value, LSN) between calls,
 * checks it again with step and, when the page has changed, looks the entry up anew with locate.
 * Logged inserts and deletes go through a Change that writes an IndexLogOperation before the pages
 * are stamped, and undo applies the inverse operation through the index as a CLR.
 */
package xtc.server.accessSvc.index.impl;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.IndexVisitor;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.page.IndexPage;
import xtc.server.accessSvc.index.impl.page.IndexPage.Slot;
import xtc.server.accessSvc.index.impl.page.PageContextFactory;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.LogOperation;

/**
 * B+ tree index. Entries (key, value) are ordered by the key type and, in
 * non-unique indexes, by the value type. The root page never moves (its page
 * ID identifies the index); every page carries the index metadata (see
 * {@link IndexPage}). Leaves are chained in both directions and are not merged
 * when they run empty.
 * 
 * <p>
 * Concurrency: readers couple shared latches top-down and left to right;
 * writers hold exclusive latches on the whole root-to-leaf path. Iterators
 * hold neither latches nor fixes between calls; they remember their entry and
 * look it up again when the page has changed.
 * 
 * <p>
 * Logging: inserts and deletes are logged logically (root, key, value) and
 * undone through the index with a CLR. Page splits and overflow pages are not
 * logged (they are not undone on rollback). LOAD mode and the persistent
 * operations write no log; their pages are only marked as assigned to the
 * transaction.
 */
public class BPlusIndex implements Index
{
	/** log operation types (page operations use 1 and 2) */
	public static final byte INSERT_OPERATION = 21;
	public static final byte DELETE_OPERATION = 22;

	/**
	 * Registers one decoder for both record types, so the log can rebuild IndexLogOperation
	 * objects; each decoded record gets a fresh BPlusIndex built without a lock service, so its
	 * undo takes no index locks.
	 */
	static
	{
		LogOperation.Decoder decoder = new LogOperation.Decoder()
		{
			public LogOperation decode(BufferManager bufferManager, ByteBuffer payload) throws LogException
			{
				// The payload must begin with the type byte, because IndexLogOperation.decode
				// reads it back in the same order that toBytes writes it.
				return IndexLogOperation.decode(new BPlusIndex(bufferManager), payload);
			}
		};
		LogOperation.registerDecoder(INSERT_OPERATION, decoder);
		LogOperation.registerDecoder(DELETE_OPERATION, decoder);
	}

	protected final BufferManager bufferManager;

	/**
	 * May be null; every lock helper then returns at once, and read skips its second lookup.
	 */
	protected final IndexLockService lockService;

	public BPlusIndex(BufferManager bufferManager)
	{
		this(bufferManager, null);
	}

	public BPlusIndex(BufferManager bufferManager, IndexLockService lockService)
	{
		this.bufferManager = bufferManager;
		this.lockService = lockService;
	}

	// ------------------------------------------------------------------ Index

	public byte[] read(XTCtransaction ta, PageID pid, byte[] key) throws IndexAccessException
	{
		// Finds the first entry whose key is greater than or equal to the searched key, then
		// checks whether that key is equal.
		Buffer buffer = buffer(pid);
		Meta meta = meta(buffer, ta, pid);
		Position pos = locate(buffer, ta, pid, meta.keyPredicate(key, false), false);
		// The lock is taken with no latch held, so the entry is looked up again afterwards: it may
		// have moved or vanished while this thread waited for the lock.
		if (lockService != null && pos.slot != null)
		{
			try
			{
				lockService.lockRead(ta, pos.pageID, key, pos.value, false);
			}
			catch (IndexOperationException e)
			{
				throw new IndexAccessException(e, "Could not lock key %s.", meta.keyType.valueToString(key));
			}
			pos = locate(buffer, ta, pid, meta.keyPredicate(key, false), false);
		}
		// Null when no key at or after the searched one exists, or when the first such key
		// differs; in a non-unique index the value returned belongs to the entry with the smallest
		// value for that key, because values break ties.
		if (pos.slot == null || meta.keyType.compare(pos.slot.key, key) != 0)
		{
			return null;
		}
		return pos.value;
	}

	public void insert(XTCtransaction ta, PageID pid, byte[] key, byte[] value) throws IndexAccessException
	{
		Buffer buffer = buffer(pid);
		// Locks are taken before any page is latched; the Change is logged, not compact, and has
		// undoNextLSN -1, so it writes an ordinary update record rather than a CLR.
		lockInsert(buffer, ta, pid, key, value);
		insertEntry(new Change(ta, buffer, true, false, -1), pid, key, value);
	}

	public void insertPersistent(XTCtransaction ta, PageID pid, byte[] key, byte[] value) throws IndexAccessException
	{
		Buffer buffer = buffer(pid);
		// With logging off, Change.stamp marks each written page as assigned to the transaction
		// instead of giving it an LSN.
		insertEntry(new Change(ta, buffer, false, false, -1), pid, key, value);
	}

	public void update(XTCtransaction ta, PageID pid, byte[] key, byte[] oldValue, byte[] newValue) throws IndexAccessException
	{
		Buffer buffer = buffer(pid);
		// The update is a delete of the old entry followed by an insert under the same key,
		// sharing one Change; if the old entry is missing, deleteEntry throws and nothing is
		// inserted.
		lockUpdate(buffer, ta, pid, key, oldValue);
		Change change = new Change(ta, buffer, true, false, -1);
		deleteEntry(change, pid, key, oldValue);
		insertEntry(change, pid, key, newValue);
	}

	public void delete(XTCtransaction ta, PageID pid, byte[] key, byte[] value) throws IndexAccessException
	{
		Buffer buffer = buffer(pid);
		lockDelete(buffer, ta, pid, key, value);
		deleteEntry(new Change(ta, buffer, true, false, -1), pid, key, value);
	}

	public void deletePersistent(XTCtransaction ta, PageID pid, byte[] key, byte[] value) throws IndexAccessException
	{
		Buffer buffer = buffer(pid);
		deleteEntry(new Change(ta, buffer, false, false, -1), pid, key, value);
	}

	public IndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode, byte[] lowKey, byte[] highKey,
			OpenMode openMode) throws IndexAccessException
	{
		// Both open variants build the cursor the same way and position it before returning.
		return openCursor(ta, pid, searchMode, lowKey, highKey, openMode);
	}

	/**
	 * The hint (page and LSN of an earlier access) is not used: every open
	 * descends from the root.
	 */
	public IndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode, byte[] lowKey, byte[] highKey,
			OpenMode openMode, PageID forMetaPage, long forLsn) throws IndexAccessException
	{
		return openCursor(ta, pid, searchMode, lowKey, highKey, openMode);
	}

	/**
	 * @param containerNo container of the index; -1 = the default container (0)
	 */
	public PageID createIndex(XTCtransaction ta, int containerNo, FieldType keyType, FieldType valueType,
			boolean unique) throws IndexAccessException
	{
		return createIndex(ta, containerNo, keyType, valueType, unique, false);
	}

	/**
	 * @param containerNo container of the index; -1 = the default container (0)
	 * @param compression key compression flag (recorded in the index metadata)
	 */
	public PageID createIndex(XTCtransaction ta, int containerNo, FieldType keyType, FieldType valueType,
			boolean unique, boolean compression) throws IndexAccessException
	{
		try
		{
			// Negative container numbers are mapped to container 0.
			Buffer buffer = bufferManager.getBufferForContainer(containerNo < 0 ? 0 : containerNo);
			PageHandle handle = buffer.allocatePage(ta);
			try
			{
				// The new root is formatted as an empty level-0 leaf; its page ID returned here
				// stays the identity of the index, since root splits move entries out rather than
				// moving the root.
				PageContextFactory.format(buffer, ta, handle, 0, keyType, valueType, unique, compression).write();
				return handle.getPageID();
			}
			finally
			{
				// The page comes back from allocatePage latched and fixed, and both are dropped
				// even when formatting throws.
				handle.latch.unlatch();
				buffer.unfixPage(handle);
			}
		}
		catch (BufferException e)
		{
			throw new IndexAccessException(e, "Could not create index in container %s.", containerNo);
		}
		catch (IndexOperationException e)
		{
			throw new IndexAccessException(e, "Could not create index in container %s.", containerNo);
		}
	}

	public void dropIndex(XTCtransaction ta, PageID pageID) throws IndexAccessException
	{
		// Collects every page ID first with a read-only traversal and only then deletes the pages
		// one by one, each under an exclusive latch, so no latch is held across the two phases.
		PageCollectorVisitor collector = new PageCollectorVisitor();
		traverse(ta, pageID, collector);
		Buffer buffer = buffer(pageID);
		try
		{
			for (PageID page : collector.getPages())
			{
				PageHandle handle = buffer.fixPage(ta, page);
				handle.latch.latchExclusive();
				try
				{
					buffer.deletePage(ta, handle, true, -1);
				}
				finally
				{
					handle.latch.unlatch();
					buffer.unfixPage(handle);
				}
			}
		}
		catch (BufferException e)
		{
			throw new IndexAccessException(e, "Could not drop index %s.", pageID);
		}
	}

	public void traverse(XTCtransaction ta, PageID pageID, IndexVisitor visitor) throws IndexAccessException
	{
		// Calls visitor.start, then visits every tree page top-down in key order, then every leaf
		// in key order, and finally calls visitor.end.
		Buffer buffer = buffer(pageID);
		visitor.start();
		List<PageID> leaves = new ArrayList<PageID>();
		visitTree(buffer, ta, pageID, visitor, leaves);
		// Each leaf is latched shared and released on its own, so only one page is held at a time
		// while the visitor runs.
		for (int i = 0; i < leaves.size(); i++)
		{
			IndexPage page = fixLatch(buffer, ta, leaves.get(i), false);
			try
			{
				// The flag is true only for the last leaf in the list.
				visitor.visitLeafPage(page, i == leaves.size() - 1);
			}
			catch (IndexOperationException e)
			{
				throw new IndexAccessException(e, "Visiting page %s failed.", leaves.get(i));
			}
			finally
			{
				release(buffer, page);
			}
		}
		visitor.end();
	}

	/**
	 * Visits the tree pages top-down (in key order) and collects the leaves.
	 */
	private void visitTree(Buffer buffer, XTCtransaction ta, PageID pageID, IndexVisitor visitor, List<PageID> leaves)
		throws IndexAccessException
	{
		PageID[] children;
		// The page is released before the recursion into its children, so at most one page is
		// latched at a time; the tree may change between two visits.
		IndexPage page = fixLatch(buffer, ta, pageID, false);
		try
		{
			// Leaves are only recorded here; traverse visits them afterwards, in the order they
			// were found.
			if (page.isLeaf())
			{
				leaves.add(pageID);
				return;
			}
			visitor.visitTreePage(page);
			children = page.getChildPageIDs();
		}
		catch (IndexOperationException e)
		{
			throw new IndexAccessException(e, "Visiting page %s failed.", pageID);
		}
		finally
		{
			release(buffer, page);
		}
		for (PageID child : children)
		{
			visitTree(buffer, ta, child, visitor, leaves);
		}
	}

	public void dump(XTCtransaction ta, PageID pageID, PrintStream out) throws IndexAccessException
	{
		// FIRST with a null high key starts at the smallest entry and runs to the end of the
		// index.
		IndexIterator iterator = open(ta, pageID, SearchMode.FIRST, null, null, OpenMode.READ);
		try
		{
			FieldType keyType = iterator.getKeyType();
			FieldType valueType = iterator.getValueType();
			out.println(String.format("Index %s (%s -> %s)", pageID, keyType, valueType));
			// getKey returns null once the iterator has stepped past the last entry, which ends
			// the loop.
			while (iterator.getKey() != null)
			{
				out.println(String.format("%s -> %s", keyType.valueToString(iterator.getKey()),
						valueType.valueToString(iterator.getValue())));
				iterator.next();
			}
		}
		finally
		{
			iterator.close();
		}
	}

	/**
	 * Creates the iterator of this index (overridden for specialized
	 * iterators).
	 */
	protected Cursor createCursor(XTCtransaction ta, PageID root, Buffer buffer, Meta meta, OpenMode openMode,
			byte[] highKey)
	{
		// Subclasses override this to supply their own iterator type; openCursor then positions
		// whatever is returned.
		return new Cursor(ta, root, buffer, meta, openMode, highKey);
	}

	protected Cursor openCursor(XTCtransaction ta, PageID pid, SearchMode searchMode, byte[] lowKey, byte[] highKey,
			OpenMode openMode) throws IndexAccessException
	{
		Buffer buffer = buffer(pid);
		Meta meta = meta(buffer, ta, pid);
		// The high key is kept by the cursor and checked each time it moves, in Cursor.set.
		Cursor cursor = createCursor(ta, pid, buffer, meta, openMode, highKey);
		cursor.position(searchMode, lowKey);
		return cursor;
	}

	// ------------------------------------------------------------------ metadata and predicates

	/**
	 * Index metadata as stored in every page.
	 */
	protected static class Meta
	{
		/**
		 * Fields read once from the root; every page repeats these values.
		 */
		final FieldType keyType;
		final FieldType valueType;
		final boolean unique;
		final int maxEntrySize;

		Meta(IndexPage page)
		{
			keyType = page.getKeyType();
			valueType = page.getValueType();
			unique = page.isUnique();
			// An inline entry may take at most a quarter of the space after the header; for
			// example, if page size minus header size were 4000 bytes, entries up to 1000 bytes
			// would stay inline and larger values would move to overflow pages.
			maxEntrySize = (page.getPageSize() - IndexPage.HEADER_SIZE) / 4;
		}

		/** order of entries */
		int compare(byte[] k1, byte[] v1, byte[] k2, byte[] v2)
		{
			// A unique index orders by key alone, while a non-unique index breaks key ties by
			// value, so (k, 1) sorts before (k, 2) and every distinct pair has a fixed place.
			int c = keyType.compare(k1, k2);
			if (c != 0 || unique)
			{
				return c;
			}
			return valueType.compare(v1, v2);
		}

		/** entries with key > k (strict) or >= k */
		Predicate keyPredicate(final byte[] k, final boolean strict)
		{
			// Compares only keys, so no value is needed and separator values are not read during a
			// search.
			return new Predicate(false)
			{
				boolean test(byte[] key, byte[] value)
				{
					int c = keyType.compare(key, k);
					return strict ? c > 0 : c >= 0;
				}
			};
		}

		/** entries > (k, v) (strict) or >= (k, v) */
		public Predicate entryPredicate(final byte[] k, final byte[] v, final boolean strict)
		{
			// The value is needed only in a non-unique index, because compare ignores values in a
			// unique one.
			return new Predicate(!unique)
			{
				boolean test(byte[] key, byte[] value)
				{
					int c = compare(key, value, k, v);
					return strict ? c > 0 : c >= 0;
				}
			};
		}

		/** entries > k not having k as prefix */
		Predicate rightOfPrefix(final byte[] k)
		{
			// True from the first key after the whole range of keys that start with k; with prefix
			// "ab", the keys "ab", "abc" and "abz" are false and "ac" is true.
			return new Predicate(false)
			{
				boolean test(byte[] key, byte[] value)
				{
					return keyType.compare(key, k) > 0 && !hasPrefix(key, k);
				}
			};
		}

		boolean hasPrefix(byte[] key, byte[] prefix)
		{
			// The prefix is the first argument of compareAsPrefix, and a result of 0 means key
			// starts with prefix.
			return keyType.compareAsPrefix(prefix, key) == 0;
		}
	}

	/**
	 * A predicate that is false for a (possibly empty) first part of the
	 * entries and true for the rest.
	 */
	protected static abstract class Predicate
	{
		/**
		 * Tells the binary searches whether to fetch the value (or separator value) of each probed
		 * slot before testing it.
		 */
		final boolean needsValue;

		Predicate(boolean needsValue)
		{
			this.needsValue = needsValue;
		}

		/**
		 * Every implementation must be monotone over the entry order: false up to some point and
		 * true after it, which is what the binary searches in childIndex and firstSlot rely on.
		 */
		abstract boolean test(byte[] key, byte[] value);

		/**
		 * Makes locate stop at the very first entry.
		 */
		static final Predicate ALL = new Predicate(false)
		{
			boolean test(byte[] key, byte[] value)
			{
				return true;
			}
		};

		/**
		 * Never true, so a search runs past the last entry; combined with a step back, it yields
		 * the last entry of the index.
		 */
		static final Predicate NONE = new Predicate(false)
		{
			boolean test(byte[] key, byte[] value)
			{
				return false;
			}
		};
	}

	/** @return child index (-1 = leftmost child) to descend to for the first entry satisfying p */
	private static int childIndex(IndexPage page, Predicate p)
	{
		// Binary search for the first separator satisfying p. Child i holds entries at or after
		// separator i, and the child at -1 (the leftmost) holds entries before separator 0.
		int lo = 0, hi = page.getEntryCount();
		while (lo < hi)
		{
			int mid = (lo + hi) >>> 1;
			byte[] value = p.needsValue ? page.getSeparatorValue(mid) : null;
			if (p.test(page.getKey(mid), value))
			{
				hi = mid;
			}
			else
			{
				lo = mid + 1;
			}
		}
		// Example: with separators 10, 20, 30 and "key > 20", the first true separator is 30 at
		// index 2, so the search descends to child 1, which holds keys from 20. With "key >= 20"
		// it descends to child 0, one page to the left, and locate or deleteEntry then move right
		// when that leaf has no match.
		return lo - 1;
	}

	/** @return first slot of a leaf satisfying p (the entry count if none) */
	private static int firstSlot(IndexPage page, Predicate p) throws IndexOperationException
	{
		// Same search over the leaf's entries; for keys 5, 7, 9 and "key >= 6" it returns 1, and
		// for "key > 9" it returns 3, the entry count.
		int lo = 0, hi = page.getEntryCount();
		while (lo < hi)
		{
			int mid = (lo + hi) >>> 1;
			byte[] value = p.needsValue ? page.getValue(mid) : null;
			if (p.test(page.getKey(mid), value))
			{
				hi = mid;
			}
			else
			{
				lo = mid + 1;
			}
		}
		return lo;
	}

	// ------------------------------------------------------------------ page access

	protected Buffer buffer(PageID pid) throws IndexAccessException
	{
		try
		{
			// Every page of an index lives in the buffer of the root's container, so this lookup
			// serves the whole index.
			return bufferManager.getBufferForPage(pid);
		}
		catch (BufferException e)
		{
			throw new IndexAccessException(e, "No buffer for page %s.", pid);
		}
	}

	/**
	 * @throws IndexAccessException if pid is no index page
	 */
	protected Meta meta(Buffer buffer, XTCtransaction ta, PageID pid) throws IndexAccessException
	{
		// Fixes the root shared only long enough to copy its metadata; a page that cannot be
		// wrapped as an index page fails in fixLatch.
		IndexPage page = fixLatch(buffer, ta, pid, false);
		try
		{
			return new Meta(page);
		}
		finally
		{
			release(buffer, page);
		}
	}

	private static IndexPage fixLatch(Buffer buffer, XTCtransaction ta, PageID pid, boolean exclusive)
		throws IndexAccessException
	{
		PageHandle handle;
		try
		{
			handle = buffer.fixPage(ta, pid);
		}
		catch (BufferException e)
		{
			throw new IndexAccessException(e, "Could not fix page %s.", pid);
		}
		// Readers take shared latches; insertEntry and deleteEntry take exclusive ones along the
		// whole path.
		if (exclusive)
		{
			handle.latch.latchExclusive();
		}
		else
		{
			handle.latch.latchShared();
		}
		try
		{
			// If the page cannot be wrapped as an index page, the latch and the fix are dropped
			// before the error is rethrown, so a failed wrap leaks no fix; unchecked exceptions
			// from the wrap are handled the same way.
			return PageContextFactory.wrap(buffer, ta, handle);
		}
		catch (IndexOperationException e)
		{
			unlatchUnfix(buffer, handle);
			throw new IndexAccessException(e, "Page %s is not part of an index.", pid);
		}
		catch (RuntimeException e)
		{
			unlatchUnfix(buffer, handle);
			throw new IndexAccessException(e, "Page %s is not part of an index.", pid);
		}
	}

	private static void release(Buffer buffer, IndexPage page) throws IndexAccessException
	{
		try
		{
			// The latch is released before the fix is dropped.
			page.getHandle().latch.unlatch();
			buffer.unfixPage(page.getHandle());
		}
		catch (BufferException e)
		{
			throw new IndexAccessException(e, "Could not unfix page %s.", page.getPageID());
		}
	}

	private static void unlatchUnfix(Buffer buffer, PageHandle handle)
	{
		handle.latch.unlatch();
		try
		{
			buffer.unfixPage(handle);
		}
		catch (BufferException e)
		{
			// the original failure is reported
		}
	}

	private static void releaseAll(Buffer buffer, List<IndexPage> pages) throws IndexAccessException
	{
		IndexAccessException failure = null;
		// Releases in reverse order of acquisition, leaf or newest page first and root last. A
		// failure does not stop the loop, and the last failure is the one rethrown.
		for (int i = pages.size() - 1; i >= 0; i--)
		{
			try
			{
				release(buffer, pages.get(i));
			}
			catch (IndexAccessException e)
			{
				failure = e;
			}
		}
		// The list is emptied even when a release failed, so no page is released twice.
		pages.clear();
		if (failure != null)
		{
			throw failure;
		}
	}

	// ------------------------------------------------------------------ reading

	/**
	 * Result of a search: the entry (null if none) and the leaf holding it.
	 */
	protected static class Position
	{
		/**
		 * A null slot means there is no entry; pageID is then null too, and index and lsn stay 0.
		 */
		public PageID pageID;
		public int index;
		public Slot slot;
		/**
		 * Copied out while the page is latched, so getValue still returns it after the latch is
		 * gone.
		 */
		public byte[] value;
		/**
		 * The page LSN at the moment the entry was read, reported by Cursor.getCurrentLSN.
		 */
		public long lsn;

		static Position none()
		{
			return new Position();
		}
	}

	private static Position positionAt(IndexPage page, int index) throws IndexAccessException
	{
		Position pos = new Position();
		pos.pageID = page.getPageID();
		pos.index = index;
		// The slot is kept so that step can later check, with sameAs, that the same entry is still
		// at this index.
		pos.slot = page.getSlot(index);
		pos.lsn = page.getLSN();
		try
		{
			pos.value = page.getValue(index);
		}
		catch (IndexOperationException e)
		{
			throw new IndexAccessException(e, "Could not read value in page %s.", page.getPageID());
		}
		return pos;
	}

	/**
	 * @return the first entry satisfying p (shared latch coupling, nothing
	 *         held on return)
	 */
	protected Position locate(Buffer buffer, XTCtransaction ta, PageID root, Predicate p, boolean stepBack)
		throws IndexAccessException
	{
		// The child is latched before its parent is released (latch coupling), so no split can
		// slip in between the two pages.
		IndexPage page = fixLatch(buffer, ta, root, false);
		try
		{
			while (!page.isLeaf())
			{
				PageID child = IndexPage.toPageID(page.getChild(childIndex(page, p)));
				IndexPage next = fixLatch(buffer, ta, child, false);
				release(buffer, page);
				page = next;
			}
			int index;
			try
			{
				index = firstSlot(page, p);
			}
			catch (IndexOperationException e)
			{
				throw new IndexAccessException(e, "Could not search page %s.", page.getPageID());
			}
			// With stepBack the result is the entry just before the first match, e.g. the last key
			// below 20 when p is "key >= 20".
			if (stepBack)
			{
				if (index > 0)
				{
					return positionAt(page, index - 1);
				}
				// The variable is nulled before moveLeft, which releases the page itself, so the
				// finally block neither releases it twice nor releases it after an exception;
				// afterwards it holds the page moveLeft returned, which finally releases once its
				// entry has been read.
				IndexPage from = page;
				page = null;
				page = moveLeft(buffer, ta, from);
				return (page == null) ? Position.none() : positionAt(page, page.getEntryCount() - 1);
			}
			// No match in this leaf can mean the match lies further right (after a non-strict
			// descent, or past empty leaves, which are never merged).
			if (index < page.getEntryCount())
			{
				return positionAt(page, index);
			}
			IndexPage from = page;
			page = null;
			page = moveRight(buffer, ta, from);
			return (page == null) ? Position.none() : positionAt(page, 0);
		}
		finally
		{
			if (page != null)
			{
				release(buffer, page);
			}
		}
	}

	/**
	 * Moves to the next non-empty leaf (latch coupling left to right); the
	 * given page is released.
	 * 
	 * @return the leaf, latched shared, or null at the end
	 */
	private IndexPage moveRight(Buffer buffer, XTCtransaction ta, IndexPage page) throws IndexAccessException
	{
		while (true)
		{
			// Skips over empty leaves. The next page is latched before the current one is
			// released, the same left-to-right order that writers use.
			PageID next = page.getNextPageID();
			if (next == null)
			{
				release(buffer, page);
				return null;
			}
			IndexPage nextPage = fixLatch(buffer, ta, next, false);
			release(buffer, page);
			page = nextPage;
			if (page.getEntryCount() > 0)
			{
				return page;
			}
		}
	}

	/**
	 * Moves to the previous non-empty leaf; the given page is released before
	 * its left neighbour is latched (writers latch left to right).
	 * 
	 * @return the leaf, latched shared, or null at the beginning
	 */
	private IndexPage moveLeft(Buffer buffer, XTCtransaction ta, IndexPage page) throws IndexAccessException
	{
		while (true)
		{
			PageID current = page.getPageID();
			PageID prev = page.getPreviousPageID();
			// The current page is released before its left neighbour is latched, so a reader never
			// waits for a page to its left while holding one, which would run against the writers'
			// left-to-right order.
			release(buffer, page);
			if (prev == null)
			{
				return null;
			}
			page = fixLatch(buffer, ta, prev, false);
			// a split may have put a page between prev and current
			while (page.getNext() != current.value())
			{
				PageID next = page.getNextPageID();
				// Reaching the end of the chain without meeting the page just left gives up and
				// reports the beginning.
				if (next == null)
				{
					release(buffer, page);
					return null;
				}
				IndexPage nextPage = fixLatch(buffer, ta, next, false);
				release(buffer, page);
				page = nextPage;
			}
			// Empty leaves are skipped in this direction as well.
			if (page.getEntryCount() > 0)
			{
				return page;
			}
		}
	}

	/**
	 * @return the entry after (or before) the one at pos, null if the entry
	 *         of pos is no longer at its place
	 */
	protected Position step(Buffer buffer, XTCtransaction ta, Position pos, boolean forward)
		throws IndexAccessException
	{
		IndexPage page;
		try
		{
			// A page that can no longer be fixed or wrapped means the remembered position is gone,
			// and the caller looks the entry up again.
			page = fixLatch(buffer, ta, pos.pageID, false);
		}
		catch (IndexAccessException e)
		{
			// page freed or reused
			return null;
		}
		try
		{
			// The position still holds only if the page is a leaf, the index is in range and the
			// slot there is the one remembered; otherwise null makes the caller search again.
			if (!page.isLeaf() || pos.index >= page.getEntryCount() || !page.getSlot(pos.index).sameAs(pos.slot))
			{
				return null;
			}
			if (forward)
			{
				if (pos.index + 1 < page.getEntryCount())
				{
					return positionAt(page, pos.index + 1);
				}
				// The same hand-over as in locate: moveRight or moveLeft release the page, so the
				// variable is cleared first.
				IndexPage from = page;
				page = null;
				page = moveRight(buffer, ta, from);
				return (page == null) ? Position.none() : positionAt(page, 0);
			}
			if (pos.index > 0)
			{
				return positionAt(page, pos.index - 1);
			}
			IndexPage from = page;
			page = null;
			page = moveLeft(buffer, ta, from);
			return (page == null) ? Position.none() : positionAt(page, page.getEntryCount() - 1);
		}
		finally
		{
			if (page != null)
			{
				release(buffer, page);
			}
		}
	}

	// ------------------------------------------------------------------ writing

	/**
	 * Settings of one modification.
	 */
	protected static class Change
	{
		/**
		 * One Change covers one logical operation; update shares it between its delete and its
		 * insert.
		 */
		final XTCtransaction ta;
		final Buffer buffer;
		/**
		 * When false, written pages are marked as assigned to the transaction and get no LSN.
		 */
		final boolean log;
		/**
		 * Makes splitPoint keep the left page full when entries arrive in ascending order.
		 */
		final boolean compact;
		/** -1 normal update, else undoNextLSN of the CLR */
		final long undoNextLSN;
		/**
		 * Set by log once a record has been written; until then stamp leaves the page LSN alone.
		 */
		long lsn = -1;

		Change(XTCtransaction ta, Buffer buffer, boolean log, boolean compact, long undoNextLSN)
		{
			this.ta = ta;
			this.buffer = buffer;
			this.log = log;
			this.compact = compact;
			this.undoNextLSN = undoNextLSN;
		}

		/** writes the page and marks it with the LSN of the change */
		void written(IndexPage page) throws IndexOperationException
		{
			page.write();
			stamp(page.getHandle());
		}

		void stamp(PageHandle handle)
		{
			// Only a logged change that has already written its record stamps an LSN. An unlogged
			// change marks the page as assigned instead, and a logged change with no record yet
			// does neither.
			if (lsn > 0)
			{
				handle.setLSN(lsn);
			}
			else if (!log)
			{
				handle.setAssignedTo(ta);
			}
		}

		void log(LogOperation operation) throws IndexAccessException
		{
			if (!log)
			{
				return;
			}
			try
			{
				// An ordinary operation writes an update record, while an undo writes a
				// compensation record that points to undoNextLSN.
				lsn = (undoNextLSN == -1) ? ta.logUpdate(operation) : ta.logCLR(operation, undoNextLSN);
			}
			catch (TransactionException e)
			{
				throw new IndexAccessException(e, "Could not log index operation.");
			}
		}

		/** new page, latched exclusively and fixed; never logged (not undone) */
		PageHandle allocate() throws IndexAccessException
		{
			try
			{
				// Pages allocated here are never logged, so they are not undone on rollback.
				return buffer.allocatePage(ta, null, false, -1);
			}
			catch (BufferException e)
			{
				throw new IndexAccessException(e, "Could not allocate index page.");
			}
		}
	}

	/**
	 * Inserts an entry.
	 * 
	 * @return position of the new entry
	 */
	protected Position insertEntry(Change change, PageID root, byte[] key, byte[] value)
		throws IndexAccessException
	{
		Buffer buffer = change.buffer;
		Meta meta = meta(buffer, change.ta, root);
		// A null value is stored as an empty array; deleteEntry maps null the same way, so both
		// find the same entry.
		if (value == null)
		{
			value = new byte[0];
		}
		Slot entry = new Slot(key, value);
		// An entry too large to store inline keeps its key in the slot and moves the value to an
		// overflow chain. The slot then takes the overhead, the key and a 4-byte page number,
		// which is why a key that does not fit even then is rejected before any page is allocated.
		if (IndexPage.storedSize(entry) > meta.maxEntrySize)
		{
			if (IndexPage.ENTRY_OVERHEAD + key.length + 4 > meta.maxEntrySize)
			{
				throw new IndexAccessException("Key of %s bytes too large for index %s.", key.length, root);
			}
			entry = new Slot(key, null, writeOverflow(change, value), value.length);
		}

		// A strict predicate lands after every equal entry. In a unique index this puts an
		// existing equal key at index - 1; in a non-unique index the new pair goes after every
		// smaller or equal pair.
		Predicate p = meta.unique ? meta.keyPredicate(key, true) : meta.entryPredicate(key, value, true);
		List<IndexPage> path = new ArrayList<IndexPage>();
		List<Integer> childIndexes = new ArrayList<Integer>();
		try
		{
			// Every page on the path stays latched exclusively until the finally block, because a
			// split may have to add a separator at any level up to the root.
			IndexPage page = fixLatch(buffer, change.ta, root, true);
			path.add(page);
			while (!page.isLeaf())
			{
				int ci = childIndex(page, p);
				// The child index taken at each level tells insertInto where to put a separator in
				// the parent: a split of child ci adds its separator at ci + 1, so for the
				// leftmost child (-1) it goes to slot 0.
				childIndexes.add(ci);
				page = fixLatch(buffer, change.ta, IndexPage.toPageID(page.getChild(ci)), true);
				path.add(page);
			}
			int index = firstSlot(page, p);
			// Only the slot just before the insert point can hold an equal key, since the search
			// ran past all keys equal to it.
			if (meta.unique && index > 0 && meta.keyType.compare(page.getKey(index - 1), key) == 0)
			{
				if (entry.isOverflow())
				{
					// The overflow chain was written before the duplicate check, so it is freed
					// again before the error is thrown.
					freeOverflow(change, entry.overflowPage);
				}
				throw new IndexAccessException("Key %s already exists in unique index %s.",
						meta.keyType.valueToString(key), root);
			}
			// The record is written before any page changes, so that change.lsn is set when
			// written() stamps the modified pages.
			change.log(new IndexLogOperation(this, INSERT_OPERATION, root, key, value));
			Object[] at = insertInto(change, path, childIndexes, path.size() - 1, index, entry);
			IndexPage target = (IndexPage) at[0];
			Position pos = new Position();
			pos.pageID = target.getPageID();
			pos.index = (Integer) at[1];
			pos.slot = entry;
			pos.value = value;
			pos.lsn = target.getLSN();
			return pos;
		}
		catch (IndexOperationException e)
		{
			throw new IndexAccessException(e, "Insert into index %s failed.", root);
		}
		finally
		{
			// Also releases the pages that splits allocated, since newPage added them to the path.
			releaseAll(buffer, path);
		}
	}

	/**
	 * Inserts entry at index into the page at depth d of the path, splitting
	 * it if needed. Pages allocated by splits are added to the path (released
	 * with it).
	 * 
	 * @return the page holding the entry and its index there
	 */
	private Object[] insertInto(Change change, List<IndexPage> path, List<Integer> childIndexes, int d, int index,
			Slot entry) throws IndexAccessException, IndexOperationException
	{
		IndexPage page = path.get(d);
		List<Slot> slots = page.getSlots();
		// Edits the page's own slot list; nothing reaches the page until written() is called or,
		// after a split, the list is rebuilt.
		slots.add(index, entry);
		if (page.fits(0))
		{
			change.written(page);
			return new Object[] { page, index };
		}

		boolean leaf = page.isLeaf();
		// For a leaf, the middle entry is copied up and stays first in the right page. For a tree
		// page, it moves up: the right page starts after it, and the child pointer stored in its
		// value becomes the right page's leftmost child.
		int split = splitPoint(page, index, change.compact);
		List<Slot> left = new ArrayList<Slot>(slots.subList(0, split));
		List<Slot> right = new ArrayList<Slot>(slots.subList(leaf ? split : split + 1, slots.size()));
		Slot middle = slots.get(split);
		byte[] separatorKey = middle.key;
		// A unique index needs no separator value, because compare ignores values there. A
		// non-unique leaf split copies the middle entry's full value, read from its overflow chain
		// if needed, so that descents can compare values.
		byte[] separatorValue = leaf ? (page.isUnique() ? new byte[0] : valueOf(change, page, middle)) : page
				.getSeparatorValue(split);
		int rightLeftmost = leaf ? IndexPage.NO_PAGE : IndexPage.readInt(middle.value, 0);

		IndexPage rightPage = newPage(change, path, page);
		rightPage.getSlots().addAll(right);
		IndexPage holder;
		int holderIndex;

		if (d == 0)
		{
			// the root stays in place: its entries move to two new pages
			IndexPage leftPage = newPage(change, path, page);
			leftPage.getSlots().addAll(left);
			if (leaf)
			{
				// A root leaf has no neighbours, so the two new leaves are simply chained to each
				// other.
				leftPage.setNext(rightPage.getPageID().value());
				rightPage.setPrevious(leftPage.getPageID().value());
			}
			else
			{
				// The old leftmost child goes to the new left page, and the pulled-up entry's
				// child becomes the right page's leftmost child.
				leftPage.setPrevious(page.getPrevious());
				rightPage.setPrevious(rightLeftmost);
			}
			int level = page.getLevel();
			page.reformat(level + 1);
			page.setPrevious(leftPage.getPageID().value());
			page.getSlots().add(IndexPage.treeSlot(separatorKey, separatorValue, rightPage.getPageID().value()));
			// The children are written before the reformatted root that points to them.
			change.written(leftPage);
			change.written(rightPage);
			change.written(page);
			holder = (index < split) ? leftPage : rightPage;
			// Example: a leaf with 5 entries after the insert and split 2, with the new entry at
			// index 3, ends up at index 1 of the right page; in a tree page with split 2, index 4
			// maps to 1 because slot 2 moved up.
			holderIndex = (index < split) ? index : index - split - (leaf ? 0 : 1);
			return new Object[] { holder, holderIndex };
		}

		// The page keeps the left half in place, and the right page goes right after it in the
		// leaf chain.
		slots.clear();
		slots.addAll(left);
		if (leaf)
		{
			int oldNext = page.getNext();
			rightPage.setNext(oldNext);
			rightPage.setPrevious(page.getPageID().value());
			page.setNext(rightPage.getPageID().value());
			if (oldNext != IndexPage.NO_PAGE)
			{
				// The old right neighbour is latched exclusively to point back at the new page;
				// this latch is taken left to right, the order that moveLeft avoids breaking.
				IndexPage nextPage = fixLatch(change.buffer, change.ta, new PageID(oldNext), true);
				try
				{
					nextPage.setPrevious(rightPage.getPageID().value());
					change.written(nextPage);
				}
				finally
				{
					release(change.buffer, nextPage);
				}
			}
		}
		else
		{
			rightPage.setPrevious(rightLeftmost);
		}
		change.written(page);
		change.written(rightPage);
		// The separator goes into the parent, which is already latched on the path; that insert
		// may split the parent in turn, all the way up to the root.
		insertInto(change, path, childIndexes, d - 1, childIndexes.get(d - 1) + 1,
				IndexPage.treeSlot(separatorKey, separatorValue, rightPage.getPageID().value()));
		holder = (index < split) ? page : rightPage;
		holderIndex = (index < split) ? index : index - split - (leaf ? 0 : 1);
		return new Object[] { holder, holderIndex };
	}

	/**
	 * @return for leaves the first entry of the right page; for tree pages the
	 *         entry moving up. Compact (LOAD/BULK) appends keep the left page
	 *         full.
	 */
	private static int splitPoint(IndexPage page, int inserted, boolean compact)
	{
		List<Slot> slots = page.getSlots();
		int n = slots.size();
		// Appending at the end in compact mode splits at n - 1, so the left page keeps every old
		// entry and the new last entry starts the right page.
		if (compact && inserted == n - 1)
		{
			return n - 1;
		}
		int total = 0;
		for (Slot s : slots)
		{
			total += IndexPage.storedSize(s);
		}
		int sum = 0;
		int split = 0;
		// Moves the split forward while the left half stays within half the total bytes. Example:
		// sizes 100, 100, 100, 300 (total 600) give split 3, so 300 bytes go to each side. The
		// split never passes n - 1.
		while (split < n - 1 && sum + IndexPage.storedSize(slots.get(split)) <= total / 2)
		{
			sum += IndexPage.storedSize(slots.get(split));
			split++;
		}
		// A leaf split at 0 would leave the left page empty, so at least one entry stays on the
		// left.
		if (page.isLeaf() && split == 0)
		{
			split = 1;
		}
		return split;
	}

	private static byte[] valueOf(Change change, IndexPage page, Slot slot) throws IndexOperationException
	{
		return slot.isOverflow() ? IndexPage.readOverflow(change.buffer, change.ta, slot.overflowPage,
				slot.overflowLength) : slot.value;
	}

	private IndexPage newPage(Change change, List<IndexPage> path, IndexPage like) throws IndexAccessException
	{
		// The new page copies the level, types and flags of the page it is split from, and is
		// added to the path so releaseAll unlatches and unfixes it.
		PageHandle handle = change.allocate();
		try
		{
			IndexPage page = PageContextFactory.format(change.buffer, change.ta, handle, like.getLevel(),
					like.getKeyType(), like.getValueType(), like.isUnique(), like.isCompressed(), like.getVersion());
			path.add(page);
			return page;
		}
		catch (IndexOperationException e)
		{
			// When formatting fails, the page is not yet on the path, so it is released here.
			unlatchUnfix(change.buffer, handle);
			throw new IndexAccessException(e, "Could not format page %s.", handle.getPageID());
		}
	}

	/**
	 * @return first page of an overflow chain holding value
	 */
	private int writeOverflow(Change change, byte[] value) throws IndexAccessException
	{
		int capacity = IndexPage.overflowCapacity(change.buffer.getPageSize());
		// Number of pages, rounded up and at least one; with a capacity of 4000 bytes, a 9000-byte
		// value needs 3 pages holding 4000, 4000 and 1000 bytes.
		int chunks = Math.max(1, (value.length + capacity - 1) / capacity);
		int next = IndexPage.NO_PAGE;
		// written back to front so that each page knows its successor
		for (int i = chunks - 1; i >= 0; i--)
		{
			PageHandle handle = change.allocate();
			try
			{
				int offset = i * capacity;
				IndexPage.formatOverflow(handle, value, offset, Math.min(capacity, value.length - offset), next);
				// Runs before insertEntry logs the insert, so only a Change that already holds an
				// LSN stamps one here; an unlogged change marks the page as assigned.
				change.stamp(handle);
				next = handle.getPageID().value();
			}
			finally
			{
				unlatchUnfix(change.buffer, handle);
			}
		}
		// After the loop this is the page holding offset 0, the head of the chain.
		return next;
	}

	private void freeOverflow(Change change, int firstPage) throws IndexAccessException
	{
		try
		{
			// Each page of the chain is deleted under an exclusive latch, and its latch and fix
			// are dropped even if the delete fails.
			for (PageID pid : IndexPage.overflowChain(change.buffer, change.ta, firstPage))
			{
				PageHandle handle = change.buffer.fixPage(change.ta, pid);
				handle.latch.latchExclusive();
				try
				{
					change.buffer.deletePage(change.ta, handle, false, -1);
				}
				finally
				{
					handle.latch.unlatch();
					change.buffer.unfixPage(handle);
				}
			}
		}
		catch (BufferException e)
		{
			throw new IndexAccessException(e, "Could not free overflow pages.");
		}
		catch (IndexOperationException e)
		{
			throw new IndexAccessException(e, "Could not free overflow pages.");
		}
	}

	/**
	 * Deletes the entry (key, value).
	 * 
	 * @throws IndexAccessException if there is no such entry
	 */
	protected void deleteEntry(Change change, PageID root, byte[] key, byte[] value) throws IndexAccessException
	{
		Buffer buffer = change.buffer;
		Meta meta = meta(buffer, change.ta, root);
		if (value == null)
		{
			value = new byte[0];
		}
		// A non-strict entry predicate finds the entry itself, if it exists; in a unique index it
		// compares keys only, and the value is checked further down.
		Predicate p = meta.entryPredicate(key, value, false);
		List<IndexPage> path = new ArrayList<IndexPage>();
		try
		{
			IndexPage page = fixLatch(buffer, change.ta, root, true);
			path.add(page);
			while (!page.isLeaf())
			{
				page = fixLatch(buffer, change.ta, IndexPage.toPageID(page.getChild(childIndex(page, p))), true);
				path.add(page);
			}
			int index = firstSlot(page, p);
			// Because the descent can land one leaf to the left, and empty leaves stay in the
			// chain, the search moves right, latching each leaf exclusively and adding it to the
			// path.
			while (index == page.getEntryCount() && page.getNextPageID() != null)
			{
				page = fixLatch(buffer, change.ta, page.getNextPageID(), true);
				path.add(page);
				index = 0;
			}
			// The key must compare equal and the stored value must match byte for byte, so
			// deleting (k, v1) never removes (k, v2).
			if (index == page.getEntryCount() || meta.keyType.compare(page.getKey(index), key) != 0
					|| !Arrays.equals(page.getValue(index), value))
			{
				throw new IndexAccessException("Entry %s -> %s not found in index %s.",
						meta.keyType.valueToString(key), meta.valueType.valueToString(value), root);
			}
			Slot removed = page.getSlots().remove(index);
			// The record is written after the slot leaves the list but before written() stamps the
			// page, so the page carries the delete's LSN; the leaf is kept even if it is now
			// empty.
			change.log(new IndexLogOperation(this, DELETE_OPERATION, root, key, value));
			change.written(page);
			if (removed.isOverflow())
			{
				// The overflow pages are freed only after the leaf no longer refers to them.
				freeOverflow(change, removed.overflowPage);
			}
		}
		catch (IndexOperationException e)
		{
			throw new IndexAccessException(e, "Delete from index %s failed.", root);
		}
		finally
		{
			releaseAll(buffer, path);
		}
	}

	/** whether the page is an index page (not so for the root of an index created by a transaction undone after a crash, which never reached the disk) */
	boolean isIndexPage(XTCtransaction ta, PageID pid) throws IndexAccessException
	{
		Buffer buffer = buffer(pid);
		try
		{
			// The page is fixed without a latch, and only its type is read.
			PageHandle handle = buffer.fixPage(ta, pid);
			try
			{
				return handle.getType() == PageType.INDEX_LEAF || handle.getType() == PageType.INDEX_TREE;
			}
			finally
			{
				buffer.unfixPage(handle);
			}
		}
		catch (BufferException e)
		{
			throw new IndexAccessException(e, "Could not fix page %s.", pid);
		}
	}

	/** whether the index holds the entry (in a unique index and not exact: the key) */
	boolean holds(XTCtransaction ta, PageID root, byte[] key, byte[] value, boolean exact)
		throws IndexAccessException
	{
		Buffer buffer = buffer(root);
		Meta meta = meta(buffer, ta, root);
		// Finds the first entry at or after (key, value). The key must be equal, and the value
		// must be equal too unless the index is unique and the caller asked for a key-only test.
		Position pos = locate(buffer, ta, root, meta.entryPredicate(key, value, false), false);
		return pos.slot != null && meta.keyType.compare(pos.slot.key, key) == 0
				&& ((meta.unique && !exact) || Arrays.equals(pos.value, value));
	}

	// ------------------------------------------------------------------ locking

	private void lockInsert(Buffer buffer, XTCtransaction ta, PageID root, byte[] key, byte[] value)
		throws IndexAccessException
	{
		if (lockService == null)
		{
			return;
		}
		Meta meta = meta(buffer, ta, root);
		// lo is the greatest entry at or before the new pair (a strict search stepped back), and
		// hi is the first entry after it. Both are looked up with no latch held when the lock is
		// requested.
		Position lo = locate(buffer, ta, root, meta.entryPredicate(key, value, true), true);
		Position hi = locate(buffer, ta, root, meta.entryPredicate(key, value, true), false);
		try
		{
			// The lock is anchored on hi's page, or lo's page, or the root when the index is
			// empty; the neighbouring keys passed are null at either end of the index.
			lockService.lockInsert(ta, (hi.pageID != null) ? hi.pageID : (lo.pageID != null ? lo.pageID : root), key,
					value, (lo.slot != null) ? lo.slot.key : null, (hi.slot != null) ? hi.slot.key : null, false);
		}
		catch (IndexOperationException e)
		{
			throw new IndexAccessException(e, "Could not lock insert into index %s.", root);
		}
	}

	private void lockDelete(Buffer buffer, XTCtransaction ta, PageID root, byte[] key, byte[] value)
		throws IndexAccessException
	{
		if (lockService == null)
		{
			return;
		}
		Meta meta = meta(buffer, ta, root);
		// For a delete, lo is the entry just before the deleted pair and hi the entry just after
		// it, so the two keys bracket the entry being removed.
		Position lo = locate(buffer, ta, root, meta.entryPredicate(key, value, false), true);
		Position hi = locate(buffer, ta, root, meta.entryPredicate(key, value, true), false);
		try
		{
			lockService.lockDelete(ta, (hi.pageID != null) ? hi.pageID : (lo.pageID != null ? lo.pageID : root), key,
					value, (lo.slot != null) ? lo.slot.key : null, (hi.slot != null) ? hi.slot.key : null, false);
		}
		catch (IndexOperationException e)
		{
			throw new IndexAccessException(e, "Could not lock delete from index %s.", root);
		}
	}

	private void lockUpdate(Buffer buffer, XTCtransaction ta, PageID root, byte[] key, byte[] value)
		throws IndexAccessException
	{
		if (lockService == null)
		{
			return;
		}
		Meta meta = meta(buffer, ta, root);
		// Locks the page that holds the entry to be replaced, or the root when no entry is found.
		Position pos = locate(buffer, ta, root, meta.entryPredicate(key, value, false), false);
		try
		{
			lockService.lockUpdate(ta, (pos.pageID != null) ? pos.pageID : root, key, value, false);
		}
		catch (IndexOperationException e)
		{
			throw new IndexAccessException(e, "Could not lock update in index %s.", root);
		}
	}

	// ------------------------------------------------------------------ iterator

	/**
	 * Iterator over a B+ index. It holds no latch and no fix between calls.
	 */
	protected class Cursor implements IndexIterator
	{
		protected final XTCtransaction ta;
		protected final PageID root;
		protected final Buffer buffer;
		protected final Meta meta;
		protected final OpenMode openMode;
		/**
		 * Inclusive upper bound; null means no bound. It is applied in set.
		 */
		protected final byte[] highKey;
		/**
		 * Between calls only this Position is kept; no latch or fix stays on any page.
		 */
		protected Position pos = Position.none();
		/**
		 * Set by triggerStatistics; close then computes statistics once.
		 */
		private boolean triggered;
		private IndexStatistics statistics;

		protected Cursor(XTCtransaction ta, PageID root, Buffer buffer, Meta meta, OpenMode openMode, byte[] highKey)
		{
			this.ta = ta;
			this.root = root;
			this.buffer = buffer;
			this.meta = meta;
			this.openMode = openMode;
			this.highKey = highKey;
		}

		void position(SearchMode searchMode, byte[] lowKey) throws IndexAccessException
		{
			Predicate p;
			boolean back = false;
			switch (searchMode)
			{
			case FIRST:
				// FIRST: the first entry of the index. LAST: stepping back from "nothing matches"
				// yields the last entry.
				p = Predicate.ALL;
				break;
			case LAST:
				p = Predicate.NONE;
				back = true;
				break;
			case GREATER:
				// GREATER: the first key strictly above lowKey. LESS_OR_EQUAL: step back from the
				// first key above lowKey, giving the last key at or below it.
				p = meta.keyPredicate(lowKey, true);
				break;
			case LESS_OR_EQUAL:
				p = meta.keyPredicate(lowKey, true);
				back = true;
				break;
			case LESS:
			case LEAST_HAVING_PREFIX_LEFT:
				// LESS and LEAST_HAVING_PREFIX_LEFT both step back from the first key at or above
				// lowKey, which yields the last key below it.
				p = meta.keyPredicate(lowKey, false);
				back = true;
				break;
			case GREATEST_HAVING_PREFIX:
				// Stepping back from the first key past the prefix range gives the greatest key
				// with that prefix, or a smaller key when none has it; the check below then drops
				// the smaller key.
				p = meta.rightOfPrefix(lowKey);
				back = true;
				break;
			case GREATEST_HAVING_PREFIX_RIGHT:
				// The first key after every key that carries the prefix.
				p = meta.rightOfPrefix(lowKey);
				break;
			default:
				// GREATER_OR_EQUAL, LEAST_HAVING_PREFIX
				p = meta.keyPredicate(lowKey, false);
			}
			set(locate(buffer, ta, root, p, back));
			// In the two prefix modes, a result without the prefix means no key has it, and the
			// cursor is left unpositioned.
			if ((searchMode == SearchMode.GREATEST_HAVING_PREFIX || searchMode == SearchMode.LEAST_HAVING_PREFIX)
					&& pos.slot != null && !meta.hasPrefix(pos.slot.key, lowKey))
			{
				set(Position.none());
			}
		}

		protected void set(Position position)
		{
			// The bound applies in both directions, so LAST on an index whose last key exceeds
			// highKey leaves the cursor unpositioned.
			if (position.slot != null && highKey != null && meta.keyType.compare(position.slot.key, highKey) > 0)
			{
				position = Position.none();
			}
			pos = position;
		}

		/**
		 * @return the entry after (or before) the current one; if the
		 *         current entry was removed meanwhile, the entry that followed
		 *         it (or the one before it)
		 */
		private Position move(boolean forward) throws IndexAccessException
		{
			Position at = pos;
			boolean removed = false;
			while (true)
			{
				// Nothing is at or after the removed entry: moving forward, the end has been
				// reached; moving backward, the last entry of the whole index is the one before
				// it.
				if (at.slot == null)
				{
					// the removed entry was the last one
					return forward ? at : locate(buffer, ta, root, Predicate.NONE, true);
				}
				// After a removal, the lookup already stopped on the entry that followed the old
				// one, which is the forward answer.
				if (removed && forward)
				{
					return at;
				}
				// Null means the page no longer shows the remembered slot at that index; the loop
				// then searches again from the root, and repeats if that page changes too.
				Position next = step(buffer, ta, at, forward);
				if (next != null)
				{
					return next;
				}
				// the page changed: look the current entry up again
				at = locate(buffer, ta, root, meta.entryPredicate(pos.slot.key, pos.value, false), false);
				// The search always uses the original entry in pos, not the intermediate at; an
				// unequal or missing result means the current entry was removed.
				removed = at.slot == null || meta.compare(at.slot.key, at.value, pos.slot.key, pos.value) != 0;
			}
		}

		protected Change change(boolean persistent)
		{
			// Logging follows the open mode, except that persistent operations never log; compact
			// splitting also comes from the open mode.
			return new Change(ta, buffer, openMode.doLog() && !persistent, openMode.compact(), -1);
		}

		public FieldType getKeyType()
		{
			return meta.keyType;
		}

		public FieldType getValueType()
		{
			return meta.valueType;
		}

		public int getMaxKeySize()
		{
			// The largest key that still fits once its value has moved to overflow (overhead plus
			// key plus a 4-byte page number), the same bound that insertEntry enforces.
			return meta.maxEntrySize - IndexPage.ENTRY_OVERHEAD - 4;
		}

		public int getMaxInlineValueSize(int keySize)
		{
			// The inline size left for a value next to a key of the given size; insertEntry moves
			// a value to overflow pages once its entry would exceed maxEntrySize.
			return meta.maxEntrySize - IndexPage.ENTRY_OVERHEAD - keySize;
		}

		public byte[] getKey()
		{
			// Null when the cursor is unpositioned: before the first call that finds an entry,
			// after the end, or after the high key.
			return (pos.slot == null) ? null : pos.slot.key;
		}

		public byte[] getValue()
		{
			return (pos.slot == null) ? null : pos.value;
		}

		public void insert(byte[] key, byte[] value) throws IndexAccessException
		{
			insert(key, value, false);
		}

		public void insertPersistent(byte[] key, byte[] value) throws IndexAccessException
		{
			insert(key, value, true);
		}

		private void insert(byte[] key, byte[] value, boolean persistent) throws IndexAccessException
		{
			// Persistent inserts skip locking as well as logging.
			if (!persistent)
			{
				lockInsert(buffer, ta, root, key, value);
			}
			set(insertEntry(change(persistent), root, key, value));
		}

		public void update(byte[] value) throws IndexAccessException
		{
			update(value, false);
		}

		public void updatePersistent(byte[] value) throws IndexAccessException
		{
			update(value, true);
		}

		private void update(byte[] value, boolean persistent) throws IndexAccessException
		{
			// Update and delete work on the current entry and need one.
			if (pos.slot == null)
			{
				throw new IndexAccessException("Iterator on index %s is not positioned.", root);
			}
			byte[] key = pos.slot.key;
			if (!persistent)
			{
				lockUpdate(buffer, ta, root, key, pos.value);
			}
			Change change = change(persistent);
			// The cursor then stands on the entry just inserted; in a non-unique index it can sit
			// elsewhere in value order for the same key.
			deleteEntry(change, root, key, pos.value);
			set(insertEntry(change, root, key, value));
		}

		public void delete() throws IndexAccessException
		{
			delete(false);
		}

		public void deletePersistent() throws IndexAccessException
		{
			delete(true);
		}

		private void delete(boolean persistent) throws IndexAccessException
		{
			if (pos.slot == null)
			{
				throw new IndexAccessException("Iterator on index %s is not positioned.", root);
			}
			byte[] key = pos.slot.key;
			byte[] value = pos.value;
			if (!persistent)
			{
				lockDelete(buffer, ta, root, key, value);
			}
			// After the delete, a non-strict search for the removed pair lands on its successor,
			// where the cursor then stands.
			deleteEntry(change(persistent), root, key, value);
			// stand on the following entry
			set(locate(buffer, ta, root, meta.entryPredicate(key, value, false), false));
		}

		public boolean next() throws IndexAccessException
		{
			// An unpositioned cursor stays unpositioned; next and previous never restart it.
			if (pos.slot == null)
			{
				return false;
			}
			set(move(true));
			return pos.slot != null;
		}

		public boolean previous() throws IndexAccessException
		{
			if (pos.slot == null)
			{
				return false;
			}
			set(move(false));
			return pos.slot != null;
		}

		public void close() throws IndexAccessException
		{
			// Statistics are computed at most once, and only if they were requested, by traversing
			// the whole index; nothing else needs closing, since no latch or fix is kept between
			// calls.
			if (triggered && statistics == null)
			{
				SizeCounterVisitor visitor = new SizeCounterVisitor();
				traverse(ta, root, visitor);
				statistics = new IndexStatistics(null);
				statistics.setIdxSize(visitor.getIndexSize());
				statistics.setPageCount(visitor.getIndexPageCount());
				statistics.setIndexHeight(visitor.getIndexHeight());
				statistics.setIndexLeaveCount(visitor.getIndexLeaveCount());
				statistics.setIndexTuples(visitor.getIndexTuples());
				statistics.setIndexPointers(visitor.getIndexPointers());
			}
		}

		/**
		 * @return the page of the current entry; without one (e.g. a new, empty
		 *         index) the root, where the statistics store (IndexStorer)
		 *         records the index it writes to
		 */
		public PageID getCurrentPageID()
		{
			// Falls back to the root when no entry is current.
			return (pos.pageID != null) ? pos.pageID : root;
		}

		public long getCurrentLSN()
		{
			// 0 when the cursor has no entry.
			return pos.lsn;
		}

		public IndexStatistics getStatistics()
		{
			return statistics;
		}

		public void triggerStatistics()
		{
			triggered = true;
		}
	}

	// ------------------------------------------------------------------ log

	/**
	 * Logical log record of an insert or delete; undone through the index.
	 */
	protected static class IndexLogOperation extends LogOperation
	{
		private final BPlusIndex index;
		private final PageID root;
		private final byte[] key;
		private final byte[] value;

		IndexLogOperation(BPlusIndex index, byte type, PageID root, byte[] key, byte[] value)
		{
			super(type);
			this.index = index;
			this.root = root;
			this.key = key;
			this.value = value;
		}

		static IndexLogOperation decode(BPlusIndex index, ByteBuffer bb)
		{
			// Reads the fields in the order toBytes writes them: type byte, root page number, key
			// length and bytes, value length and bytes.
			byte type = bb.get();
			PageID root = new PageID(bb.getInt());
			byte[] key = new byte[bb.getInt()];
			bb.get(key);
			byte[] value = new byte[bb.getInt()];
			bb.get(value);
			return new IndexLogOperation(index, type, root, key, value);
		}

		@Override
		public void toBytes(ByteBuffer bb)
		{
			bb.put(getType());
			bb.putInt(root.value());
			bb.putInt(key.length);
			bb.put(key);
			bb.putInt(value.length);
			bb.put(value);
		}

		@Override
		public int getSize()
		{
			// Matches toBytes: 1 type byte and three 4-byte ints plus the key and value bytes; a
			// 3-byte key with a 5-byte value needs 21 bytes.
			return 1 + 4 + 4 + key.length + 4 + value.length;
		}

		@Override
		public void undo(XTCtransaction tx, long undoNextLSN) throws TransactionException
		{
			try
			{
				// after a crash the pages may miss the change (only forced at commit), or the whole index
				boolean insert = getType() == INSERT_OPERATION;
				// Nothing is done when the root is not an index page, or when the index already
				// shows the state the rollback would produce: the inserted entry absent, or the
				// deleted one present.
				if (!index.isIndexPage(tx, root) || index.holds(tx, root, key, value, insert) != insert)
				{
					return;
				}
				// The inverse runs through deleteEntry or insertEntry directly, without locks, and
				// is logged as a CLR that points to undoNextLSN.
				Change change = new Change(tx, index.buffer(root), true, false, undoNextLSN);
				if (insert)
				{
					index.deleteEntry(change, root, key, value);
				}
				else
				{
					index.insertEntry(change, root, key, value);
				}
			}
			catch (IndexAccessException e)
			{
				throw new TransactionException(e, "Undo of %s in index %s failed.", this, root);
			}
		}

		/**
		 * Not supported: index changes are redone only through the pages
		 * written before a crash.
		 */
		@Override
		public void redo(long lsn) throws TransactionException
		{
		}
	}
}
