package xtc.server.accessSvc.index.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.util.XTCcalc;

/**
 * A B+ index holding several values per key: the values of a key come back ordered by value,
 * and update and delete touch only the named (key, value) entry.
 */
public class BPlusIndexDuplicateTest extends AbstractBPlusIndexTest {

	private static final int COUNT = 300;

	private static final int DUPLICATES = 5;

	@Test
	public void testDuplicates() throws IndexAccessException {
		// Key 17 holds values 0..4 before the changes below.
		List<Entry> entries = generateEntries(COUNT, DUPLICATES);
		// values of a key arrive in descending order
		Collections.reverse(entries);
		loadIndex(t1, entries, rootPageID);

		index.delete(t1, rootPageID, key(17), key(2));
		// Replaces the value 3 of key 17 by 9, which must then sort after 4 in the scan.
		index.update(t1, rootPageID, key(17), key(3), key(9));
		// read returns the smallest remaining value of the key, here 0.
		assertArrayEquals(key(0), index.read(t1, rootPageID, key(17)));

		IndexIterator it = index.open(t1, rootPageID, SearchMode.GREATER_OR_EQUAL, key(17), null, OpenMode.READ);
		// Values 0..4 without the deleted 2 and with 3 replaced by 9, in ascending order.
		int[] expected = { 0, 1, 4, 9 };
		for (int value : expected) {
			assertEquals(17, XTCcalc.getInt(it.getKey()));
			assertEquals(value, XTCcalc.getInt(it.getValue()));
			it.next();
		}
		// The scan runs on into the next key.
		assertEquals(18, XTCcalc.getInt(it.getKey()));
		it.close();

		it = index.open(t1, rootPageID, SearchMode.FIRST, null, null, OpenMode.READ);
		int count = 0;
		while (it.getKey() != null) {
			count++;
			it.next();
		}
		it.close();
		// The delete removed one entry; the update leaves the count unchanged.
		assertEquals(COUNT * DUPLICATES - 1, count);
		assertNull(index.read(t1, rootPageID, key(COUNT)));
	}
}
