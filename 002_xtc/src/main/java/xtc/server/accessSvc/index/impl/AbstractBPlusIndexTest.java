package xtc.server.accessSvc.index.impl;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.XTCcalc;

/**
 * Common setup of the B+ index tests: an in-memory container, a B+ index with INTEGER keys and
 * values over it, two transactions and two empty indexes (a unique one and one allowing
 * duplicates) created and committed before the test.
 */
public abstract class AbstractBPlusIndexTest {

	protected static final int CONTAINER_NO = 1;

	protected static final int BUFFER_SIZE = 200;

	protected static final int PAGE_SIZE = 2048;

	protected TaMgrMockup taMgr;

	protected BufferManager bufferManager;

	protected BPlusIndex index;

	protected XTCtransaction t1;

	protected XTCtransaction t2;

	/** root of an index with unique keys */
	protected PageID uniqueRootPageID;

	/** root of an index allowing several values per key */
	protected PageID rootPageID;

	@Before
	public void setUp() throws XTCexception, BufferException, IndexAccessException, TransactionException {
		taMgr = new TaMgrMockup();
		bufferManager = new BufferManagerMockup(taMgr.getLog());
		bufferManager.createBuffer(BUFFER_SIZE, PAGE_SIZE, CONTAINER_NO, getClass().getSimpleName() + ".cnt",
				100, 100);
		index = new BPlusIndex(bufferManager);

		XTCtransaction t = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		// The unique index rejects a second entry with an equal key, so entries with duplicate
		// keys can only go into rootPageID.
		uniqueRootPageID = index.createIndex(t, CONTAINER_NO, FieldType.INTEGER, FieldType.INTEGER, true);
		rootPageID = index.createIndex(t, CONTAINER_NO, FieldType.INTEGER, FieldType.INTEGER, false);
		// Committed before the test transactions begin, so both of them see the two indexes.
		taMgr.commitWork(t);

		t1 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		t2 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
	}

	@After
	public void tearDown() throws TransactionException, BufferException {
		taMgr.shutdown();
		bufferManager.shutdown();
	}

	protected static byte[] key(int i) {
		return XTCcalc.getBytes(4, i);
	}

	/**
	 * @return count keys (0, 1, ...) in ascending order, each with the values 0 ..
	 *         duplicates - 1
	 */
	protected List<Entry> generateEntries(int count, int duplicates) {
		// For example, count 2 and duplicates 3 give six entries: (0,0) (0,1) (0,2) (1,0) (1,1)
		// (1,2).
		List<Entry> entries = new ArrayList<Entry>(count * duplicates);
		for (int k = 0; k < count; k++) {
			for (int v = 0; v < duplicates; v++) {
				// Values are encoded like keys, which matches the INTEGER value type of both
				// indexes.
				entries.add(new Entry(key(k), key(v)));
			}
		}
		return entries;
	}

	/**
	 * Inserts every entry into the index at root.
	 */
	protected void loadIndex(XTCtransaction t, List<Entry> entries, PageID root) throws IndexAccessException {
		for (Entry entry : entries) {
			// Each entry goes through index.insert, so it is locked and logged as a change of t.
			// With duplicates above 1, loading uniqueRootPageID throws on a key's second value.
			index.insert(t, root, entry.key, entry.value);
		}
	}
}
