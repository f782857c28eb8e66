/*
 * Exercises BPlusIndex on a mock buffer of 2048-byte pages with a mock transaction manager. setUp
 * builds a fresh buffer, index and serializable read-write transaction before each test. Each test
 * creates its own root with createIndex and works on that root through insert, read, delete,
 * update, traverse and the iterators from open. The helpers key and scan turn ints into 4-byte
 * keys and collect an iterator's keys until getKey returns null.
 */
package xtc.server.accessSvc.index.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.XTCcalc;

/**
 * B+ index on 2 KB pages: splits over several levels, duplicates, overflow
 * values and rollback.
 */
public class BPlusIndexTreeTest
{
	private static final int CONTAINER_NO = 1;

	private TaMgrMockup taMgr;
	private BPlusIndex index;
	private XTCtransaction ta;

	@Before
	public void setUp() throws Throwable
	{
		taMgr = new TaMgrMockup();
		BufferManagerMockup bufferManager = new BufferManagerMockup(taMgr.getLog());
		// Pages of 2048 bytes keep nodes small, so a few thousand 4-byte keys already force splits
		// over several levels; the container number must match the one given to createIndex.
		bufferManager.createBuffer(200, 2048, CONTAINER_NO, "bplus-test", 100, 100);
		index = new BPlusIndex(bufferManager);
		ta = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
	}

	private static byte[] key(int i)
	{
		// Keys are 4-byte encodings, and the tests decode them back with XTCcalc.getInt.
		return XTCcalc.getBytes(4, i);
	}

	private static List<Integer> scan(IndexIterator it) throws IndexAccessException
	{
		List<Integer> keys = new ArrayList<Integer>();
		// A null key marks the end; the iterator is closed before the list is returned.
		while (it.getKey() != null)
		{
			keys.add(XTCcalc.getInt(it.getKey()));
			it.next();
		}
		it.close();
		return keys;
	}

	@Test
	public void insertReadScanDeleteAcrossSplits() throws Throwable
	{
		PageID root = index.createIndex(ta, CONTAINER_NO, FieldType.INTEGER, FieldType.BYTEARRAY, true);
		int n = 20000;
		// interleaved order, so that splits happen inside the tree and not only at its end
		for (int i = 0; i < n; i++)
		{
			// 7 and 20000 share no factor, so i*7 mod n hits every key 0..n-1 exactly once: i =
			// 0..3 gives 0, 7, 14, 21, and i = 2858 gives 20006 mod 20000 = 6.
			int k = (i * 7) % n;
			index.insert(ta, root, key(k), ("v" + k).getBytes());
		}
		for (int k = 0; k < n; k++)
		{
			assertArrayEquals(("v" + k).getBytes(), index.read(ta, root, key(k)));
		}

		SizeCounterVisitor counter = new SizeCounterVisitor();
		index.traverse(ta, root, counter);
		// A height of at least three shows that inner nodes split too, not only leaves.
		assertTrue(counter.getIndexHeight() >= 3);
		assertEquals(n, counter.getIndexTuples());

		for (int k = 0; k < n; k += 2)
		{
			index.delete(ta, root, key(k), ("v" + k).getBytes());
		}
		// With the even keys gone, FIRST places the iterator on key 1; it is opened in UPDATE mode
		// for the delete that follows.
		IndexIterator it = index.open(ta, root, SearchMode.FIRST, null, null, OpenMode.UPDATE);
		// delete through the iterator: it then stands on the following entry
		it.delete();
		assertEquals(3, XTCcalc.getInt(it.getKey()));
		List<Integer> keys = scan(it);
		// Of the 10000 odd keys, only 1 was deleted, leaving n/2 - 1 = 9999 keys, ascending as 3,
		// 5, 7, ...
		assertEquals(n / 2 - 1, keys.size());
		for (int i = 0; i < keys.size(); i++)
		{
			assertEquals(3 + 2 * i, keys.get(i).intValue());
		}
	}

	@Test
	public void duplicatesAndSearchModes() throws Throwable
	{
		// The last argument is false here, while the test stores five values per key.
		PageID root = index.createIndex(ta, CONTAINER_NO, FieldType.INTEGER, FieldType.INTEGER, false);
		// Keys and values are fed in ascending order, and next after each insert moves past the
		// entry just written.
		IndexIterator load = index.open(ta, root, SearchMode.FIRST, null, null, OpenMode.LOAD);
		for (int k = 0; k < 400; k++)
		{
			for (int v = 0; v < 5; v++)
			{
				load.insert(key(k), key(v));
				load.next();
			}
		}
		load.close();
		// a duplicate inserted later goes to its value position
		index.insert(ta, root, key(200), key(-1));

		// GREATER than 199 lands on the first entry of key 200, the later duplicate -1, which
		// sorts before 0.
		IndexIterator it = index.open(ta, root, SearchMode.GREATER, key(199), null, OpenMode.READ);
		int[] expected = { -1, 0, 1, 2, 3, 4 };
		for (int v : expected)
		{
			assertEquals(200, XTCcalc.getInt(it.getKey()));
			assertEquals(v, XTCcalc.getInt(it.getValue()));
			it.next();
		}
		assertEquals(201, XTCcalc.getInt(it.getKey()));
		it.close();

		// LESS_OR_EQUAL 200 lands on the last entry of key 200, value 4.
		it = index.open(ta, root, SearchMode.LESS_OR_EQUAL, key(200), null, OpenMode.READ);
		assertEquals(200, XTCcalc.getInt(it.getKey()));
		assertEquals(4, XTCcalc.getInt(it.getValue()));
		it.close();

		// LESS than 200 lands on the last entry of key 199, value 4, and previous then steps back
		// to value 3 of the same key.
		it = index.open(ta, root, SearchMode.LESS, key(200), null, OpenMode.READ);
		assertEquals(199, XTCcalc.getInt(it.getKey()));
		assertEquals(4, XTCcalc.getInt(it.getValue()));
		assertTrue(it.previous());
		assertEquals(3, XTCcalc.getInt(it.getValue()));
		it.close();

		// No key lies above 399, so the iterator starts with a null key.
		assertNull(index.open(ta, root, SearchMode.GREATER, key(399), null, OpenMode.READ).getKey());
	}

	@Test
	public void prefixSearchModes() throws Throwable
	{
		PageID root = index.createIndex(ta, CONTAINER_NO, FieldType.BYTEARRAY, FieldType.NULL, true);
		for (String k : new String[] { "a", "ab", "abc", "abd", "ac", "b" })
		{
			index.insert(ta, root, k.getBytes(), new byte[0]);
		}
		// For prefix ab the least key having it is ab and the greatest abd. The LEFT variant
		// yields the key just before that range, a, and the RIGHT variant the key just after it,
		// ac. No key starts with aa, so that search yields null.
		assertEquals("ab", first(root, SearchMode.LEAST_HAVING_PREFIX, "ab"));
		assertEquals("a", first(root, SearchMode.LEAST_HAVING_PREFIX_LEFT, "ab"));
		assertEquals("abd", first(root, SearchMode.GREATEST_HAVING_PREFIX, "ab"));
		assertEquals("ac", first(root, SearchMode.GREATEST_HAVING_PREFIX_RIGHT, "ab"));
		assertNull(first(root, SearchMode.GREATEST_HAVING_PREFIX, "aa"));
	}

	private String first(PageID root, SearchMode mode, String lowKey) throws IndexAccessException
	{
		IndexIterator it = index.open(ta, root, mode, lowKey.getBytes(), null, OpenMode.READ);
		byte[] key = it.getKey();
		it.close();
		return (key == null) ? null : new String(key);
	}

	@Test
	public void valueLargerThanPage() throws Throwable
	{
		PageID root = index.createIndex(ta, CONTAINER_NO, FieldType.INTEGER, FieldType.BYTEARRAY, true);
		// 5000 bytes exceed a 2048-byte page, so the value cannot sit in a single page.
		byte[] big = new byte[5000];
		for (int i = 0; i < big.length; i++)
		{
			big[i] = (byte) i;
		}
		index.insert(ta, root, key(1), big);
		index.insert(ta, root, key(2), "small".getBytes());
		assertArrayEquals(big, index.read(ta, root, key(1)));
		PageCollectorVisitor collector = new PageCollectorVisitor();
		index.traverse(ta, root, collector);
		// The traversal reports four pages in all, counting the pages holding the large value.
		assertEquals(4, collector.getPages().size());
	}

	@Test
	public void rollbackUndoesIndexChanges() throws Throwable
	{
		PageID root = index.createIndex(ta, CONTAINER_NO, FieldType.INTEGER, FieldType.BYTEARRAY, true);
		for (int k = 0; k < 500; k++)
		{
			index.insert(ta, root, key(k), "old".getBytes());
		}
		// The 500 keys with value old are committed as the state the rollback must restore.
		taMgr.commitWork(ta);

		XTCtransaction t2 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		for (int k = 500; k < 1500; k++)
		{
			index.insert(t2, root, key(k), "new".getBytes());
		}
		for (int k = 0; k < 500; k += 3)
		{
			index.delete(t2, root, key(k), "old".getBytes());
		}
		index.update(t2, root, key(1), "old".getBytes(), "changed".getBytes());
		// Rolling back t2 must undo the 1000 inserts, the deletes of every third old key, and the
		// update of key 1.
		taMgr.rollbackWork(t2);

		XTCtransaction t3 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		// A fresh transaction must see exactly keys 0..499 in order, each still holding old.
		List<Integer> keys = scan(index.open(t3, root, SearchMode.FIRST, null, null, OpenMode.READ));
		assertEquals(500, keys.size());
		for (int k = 0; k < 500; k++)
		{
			assertEquals(k, keys.get(k).intValue());
			assertArrayEquals("old".getBytes(), index.read(t3, root, key(k)));
		}
	}
}
