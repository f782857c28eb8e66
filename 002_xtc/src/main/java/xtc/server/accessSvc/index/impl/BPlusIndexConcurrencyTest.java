/*
 * Starts four threads that each begin their own serializable read-write transaction, insert every
 * fourth key of 0..COUNT-1 into the unique index with the thread's number as value, and commit.
 * Any throwable from a worker is collected, and the first one is rethrown only after every thread
 * has been joined. The test then reads each key back and checks its value, and a full FIRST scan
 * must count exactly COUNT entries.
 */
package xtc.server.accessSvc.index.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Several threads, each in its own transaction, insert disjoint keys into one B+ index at the
 * same time; afterwards every key is found once.
 */
public class BPlusIndexConcurrencyTest extends AbstractBPlusIndexTest {

	private static final int THREADS = 4;

	private static final int COUNT = 2000;

	@Test(timeout = 60000)
	public void testConcurrentInserts() throws Throwable {
		// Synchronized because the worker threads may add to it at the same time.
		final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread[] threads = new Thread[THREADS];
		for (int i = 0; i < THREADS; i++) {
			final int first = i;
			threads[i] = new Thread() {
				@Override
				public void run() {
					try {
						XTCtransaction t = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
						// Thread i takes keys i, i+4, i+8 and so on, so the key sets never
						// overlap; thread 1 inserts 1, 5, 9, ..., 1997.
						for (int k = first; k < COUNT; k += THREADS) {
							index.insert(t, uniqueRootPageID, key(k), key(first));
						}
						taMgr.commitWork(t);
					} catch (Throwable e) {
						failures.add(e);
					}
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		if (!failures.isEmpty()) {
			throw failures.get(0);
		}

		for (int k = 0; k < COUNT; k++) {
			// The value is the number of the thread that inserted the key: key 6 came from thread
			// 6 % 4 = 2, so its value is key(2).
			assertArrayEquals(key(k % THREADS), index.read(t1, uniqueRootPageID, key(k)));
		}
		IndexIterator it = index.open(t1, uniqueRootPageID, SearchMode.FIRST, null, null, OpenMode.READ);
		int count = 0;
		while (it.getKey() != null) {
			count++;
			it.next();
		}
		it.close();
		assertEquals(COUNT, count);
	}
}
