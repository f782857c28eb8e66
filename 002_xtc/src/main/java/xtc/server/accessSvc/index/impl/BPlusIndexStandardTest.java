/*
 * Runs three independent tests on the unique index at uniqueRootPageID. The first loads entries,
 * reads each one back, then checks that a duplicate insert is rejected and that update and delete
 * work. The second checks GREATER_OR_EQUAL, LESS and LAST scans over even keys only. The third
 * bulk-loads through a LOAD-mode iterator and checks the result with a full READ scan.
 */
package xtc.server.accessSvc.index.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.util.XTCcalc;

/**
 * Single-value operations, scans and bulk load of a unique B+ index.
 */
public class BPlusIndexStandardTest extends AbstractBPlusIndexTest {

	private static final int COUNT = 2000;

	@Test
	public void testInsertReadUpdateDelete() throws IndexAccessException {
		List<Entry> entries = generateEntries(COUNT, 1);
		loadIndex(t1, entries, uniqueRootPageID);
		for (Entry entry : entries) {
			assertArrayEquals(entry.value, index.read(t1, uniqueRootPageID, entry.key));
		}
		assertNull(index.read(t1, uniqueRootPageID, key(COUNT)));

		// A unique index must reject a second insert of key 5 with IndexAccessException, so fail
		// is reached only if the insert returns normally.
		try {
			index.insert(t1, uniqueRootPageID, key(5), key(1));
			fail("a key inserted twice into a unique index");
		} catch (IndexAccessException expected) {
		}

		// Update names the old value key(0) along with the new value key(55).
		index.update(t1, uniqueRootPageID, key(5), key(0), key(55));
		assertArrayEquals(key(55), index.read(t1, uniqueRootPageID, key(5)));

		// Deleting key 7 must leave its neighbour key 8 and that key's value in place.
		index.delete(t1, uniqueRootPageID, key(7), key(0));
		assertNull(index.read(t1, uniqueRootPageID, key(7)));
		assertArrayEquals(key(0), index.read(t1, uniqueRootPageID, key(8)));
	}

	@Test
	public void testScan() throws IndexAccessException {
		// even keys only, so that the scans start between two keys
		for (int k = 0; k < COUNT; k += 2) {
			index.insert(t1, uniqueRootPageID, key(k), key(k));
		}

		IndexIterator it = index.open(t1, uniqueRootPageID, SearchMode.GREATER_OR_EQUAL, key(101), null,
				OpenMode.READ);
		// No odd keys were inserted, so the first key at or above 101 is 102.
		int expected = 102;
		while (it.getKey() != null) {
			assertEquals(expected, XTCcalc.getInt(it.getKey()));
			expected += 2;
			it.next();
		}
		it.close();
		// After the last key, 1998, the loop has raised expected to 2000 = COUNT, which shows that
		// no even key was skipped or repeated.
		assertEquals(COUNT, expected);

		// LESS than 100 must position on 98, the largest inserted key below it.
		it = index.open(t1, uniqueRootPageID, SearchMode.LESS, key(100), null, OpenMode.READ);
		assertEquals(98, XTCcalc.getInt(it.getKey()));
		it.close();

		it = index.open(t1, uniqueRootPageID, SearchMode.LAST, null, null, OpenMode.READ);
		// LAST lands on 1998, and stepping past it yields a null key.
		assertEquals(COUNT - 2, XTCcalc.getInt(it.getKey()));
		it.next();
		assertNull(it.getKey());
		it.close();
	}

	@Test
	public void testLoad() throws IndexAccessException {
		List<Entry> entries = generateEntries(COUNT, 1);
		IndexIterator it = index.open(t1, uniqueRootPageID, SearchMode.FIRST, null, null, OpenMode.LOAD);
		for (Entry entry : entries) {
			// In LOAD mode each insert is followed by next, which appends the entries in the order
			// of the list.
			it.insert(entry.key, entry.value);
			it.next();
		}
		it.close();

		it = index.open(t1, uniqueRootPageID, SearchMode.FIRST, null, null, OpenMode.READ);
		// The READ scan must return the entries in the same order they were loaded in.
		for (Entry entry : entries) {
			assertArrayEquals(entry.key, it.getKey());
			assertArrayEquals(entry.value, it.getValue());
			it.next();
		}
		assertNull(it.getKey());
		it.close();
	}
}
