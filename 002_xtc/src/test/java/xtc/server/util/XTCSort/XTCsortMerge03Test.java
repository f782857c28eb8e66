/*
 * Sorts 3000 random integer keys externally with a small memory budget, so runs spill to disk. It
 * then reads them back and checks their order, their count and the end of the stream. Finally it
 * checks that cleanSort removes every run file. Each test points dirTempFiles at a temporary
 * folder and restores it afterwards, which lets the file counts be checked.
 */
package xtc.server.util.XTCSort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.util.Config;
import xtc.server.util.XTCcalc;

public class XTCsortMerge03Test {

	private static final int ITEMS = 3000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String oldTempDir;

	@Before
	public void setTempDir() {
		// The old value is kept because Config is static and shared, and the After method puts it
		// back.
		oldTempDir = Config.getString("dirTempFiles");
		Config.set("dirTempFiles", tmp.getRoot().getPath());
	}

	@After
	public void resetTempDir() {
		Config.set("dirTempFiles", oldTempDir);
	}

	@Test
	public void ascendingOverManyRuns() throws Throwable {
		sortAndCheck(XTCsort.SortDirection.ASC);
	}

	@Test
	public void descendingOverManyRuns() throws Throwable {
		sortAndCheck(XTCsort.SortDirection.DESC);
	}

	private void sortAndCheck(XTCsort.SortDirection direction) throws Throwable {
		XTCsortMerge03 sort = new XTCsortMerge03();
		// about 10 bytes per item, so each run holds some 100 items
		sort.SortInitialize(null, XTCsort.SortType.External, FieldType.INTEGER, null, 1000, direction);
		// The fixed seed makes the key sequence repeatable, so a failing order can be reproduced.
		Random random = new Random(7);
		for (int i = 0; i < ITEMS; i++) {
			// The key is a random value from 0 to 99999; the value holds the insertion index i.
			sort.addItem(new XTCsortItem(XTCcalc.getBytes(random.nextInt(100000)), XTCcalc.getBytes(i)));
		}
		sort.finalizeSort();
		// More than one file in the folder shows that the sort spilled runs to disk instead of
		// finishing in memory.
		assertTrue("no runs were written", tmp.getRoot().list().length > 1);

		int count = 0;
		int previous = 0;
		for (XTCsortItem item = sort.getNextItem(); item != null; item = sort.getNextItem()) {
			int key = XTCcalc.getInt(item.getKey());
			// The first item is skipped because previous starts at 0, and under DESC any positive
			// first key would fail the check against it.
			if (count > 0) {
				assertTrue(previous + " before " + key,
						direction == XTCsort.SortDirection.ASC ? previous <= key : previous >= key);
			}
			previous = key;
			count++;
		}
		assertEquals(ITEMS, count);
		// Once the items are used up, further calls keep returning null.
		assertNull(sort.getNextItem());

		sort.cleanSort();
		// An empty folder shows that cleanSort deleted every run file it wrote.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
