/*
 * Each test gets a fresh temporary directory holding a log, a buffer manager with one small
 * container, and a transaction manager. The tests cover page deletion and page replacement,
 * rollback of allocations and deletions with and without a prior flush, and recovery after a
 * restart. setUp overrides two global Config properties and tearDown restores them, so other tests
 * see the old settings. Helpers own the fix and latch protocol, releasing every page they fix.
 */
package xtc.server.propCtrl.buffer.impl;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.util.Config;

/**
 * Tests a policy-driven buffer (BufferAdapter2 on a DefaultBlockSpace, the
 * policy from Config xtc.server.propCtrl.policy) with a buffer of few frames,
 * and the undo and recovery of page (de)allocations through the log.
 * BufferAdapter2WithAllPoliciesTest runs it for every policy.
 */
public class BufferImplTest {

	private static final int CONTAINER_NO = 1;

	private static final int FRAMES = 16;

	private static final int PAGE_SIZE = 1024;

	private File dir;

	private String oldStorageNew;

	private String oldImpl;

	private Log log;

	private BufferManager bufferManager;

	private TaMgrImpl taMgr;

	private Buffer buffer;

	@Before
	public void setUp() throws Exception {
		// Config is global, so the previous values are kept for tearDown.
		oldStorageNew = Config.check(BufferProperties.STORAGE_NEW);
		oldImpl = Config.check(BufferProperties.IMPL);
		Config.set(BufferProperties.STORAGE_NEW, true);
		Config.set(BufferProperties.IMPL, "2");

		dir = Files.createTempDirectory("xtc-buffer").toFile();
		log = new DefaultLog(dir.getPath(), "log", 0);
		log.open();
		bufferManager = new BufferManagerImpl(log);
		bufferManager.createBuffer(FRAMES, PAGE_SIZE, CONTAINER_NO, dir.getPath(), 4, 4);
		buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		taMgr = new TaMgrImpl(log, bufferManager);
	}

	@After
	public void tearDown() throws Exception {
		try {
			bufferManager.shutdown();
			log.close();
		} finally {
			// An unset STORAGE_NEW is restored as "false"; IMPL is restored only if it had a
			// value.
			Config.set(BufferProperties.STORAGE_NEW, oldStorageNew == null ? "false" : oldStorageNew);
			if (oldImpl != null) {
				Config.set(BufferProperties.IMPL, oldImpl);
			}
			delete(dir);
		}
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty directory.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private XTCtransaction begin() throws Exception {
		return taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
	}

	/** Allocates a page, writes the value into it, unlatches and unfixes it. */
	private PageID allocate(XTCtransaction tx, int value) throws Exception {
		// allocatePage returns the page fixed and exclusively latched, so it must be unlatched and
		// unfixed here; the value goes just past the general header.
		PageHandle h = buffer.allocatePage(tx);
		h.writeInt(PageHandle.GENERAL_HEADER_SIZE, value);
		PageID id = h.getPageID();
		h.latch.unlatch();
		buffer.unfixPage(h);
		return id;
	}

	private void delete(XTCtransaction tx, PageID id) throws Exception {
		PageHandle h = buffer.fixPage(tx, id);
		// deletePage needs the page fixed and exclusively latched, and it releases neither, so
		// both are released afterwards.
		h.latch.latchExclusive();
		buffer.deletePage(tx, h, true, -1);
		h.latch.unlatch();
		buffer.unfixPage(h);
	}

	private boolean exists(PageID id) throws Exception {
		PageHandle h;
		try {
			// A BufferException on fix is taken to mean that the page's block is not allocated.
			h = buffer.fixPage(null, id);
		} catch (BufferException e) {
			return false;
		}
		buffer.unfixPage(h);
		return true;
	}

	/** The block of the page is free: it can be allocated again. */
	private void assertBlockFree(PageID id) throws Exception {
		// Allocating this exact ID without logging throws if the block is still in use, which
		// fails the test.
		PageHandle h = buffer.allocatePage(null, id, false, -1);
		h.latch.unlatch();
		buffer.unfixPage(h);
	}

	@Test
	public void testDelete() throws Exception {
		XTCtransaction tx = begin();
		PageID id = allocate(tx, 1);
		delete(tx, id);
		tx.commit();
		Assert.assertFalse(exists(id));
	}

	/** More pages than frames: every page comes back with its own content. */
	@Test
	public void testReplacement() throws Exception {
		XTCtransaction tx = begin();
		// With 48 pages and 16 frames, reading them back must evict pages and reload them. Because
		// the counters are reset after the commit, the fault count covers only the read-back.
		PageID[] ids = new PageID[3 * FRAMES];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = allocate(tx, 1000 + i);
		}
		tx.commit();
		buffer.resetCounters();
		for (int i = 0; i < ids.length; i++) {
			PageHandle h = buffer.fixPage(null, ids[i]);
			Assert.assertEquals(1000 + i, h.readInt(PageHandle.GENERAL_HEADER_SIZE));
			buffer.unfixPage(h);
		}
		Assert.assertTrue(buffer.getBufferFaultCount() > 0);
	}

	@Test
	public void testUndoAllocateWithFlush() throws Exception {
		undoAllocate(true);
	}

	@Test
	public void testUndoAllocateWithoutFlush() throws Exception {
		undoAllocate(false);
	}

	private void undoAllocate(boolean flush) throws Exception {
		XTCtransaction tx = begin();
		PageID id = allocate(tx, 1);
		if (flush) {
			buffer.flush();
		}
		// Rollback undoes the logged allocation, which deletes the page again.
		tx.rollback();
		Assert.assertFalse(exists(id));
		assertBlockFree(id);
	}

	@Test
	public void testUndoDeallocateWithFlush() throws Exception {
		undoDeallocate(true);
	}

	@Test
	public void testUndoDeallocateWithoutFlush() throws Exception {
		undoDeallocate(false);
	}

	private void undoDeallocate(boolean flush) throws Exception {
		XTCtransaction tx1 = begin();
		PageID id = allocate(tx1, 1);
		tx1.commit();
		XTCtransaction tx2 = begin();
		delete(tx2, id);
		if (flush) {
			buffer.flush();
		}
		// Rollback undoes the deletion by allocating the same block again.
		tx2.rollback();
		Assert.assertTrue(exists(id));
	}

	/**
	 * Pages allocated by a transaction that never ends reach the container;
	 * after a restart, recovery over the same log removes them.
	 */
	@Test
	public void testRecoveryWithUndo() throws Exception {
		XTCtransaction tx = begin();
		PageID[] ids = new PageID[3];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = allocate(tx, i);
		}
		// The transaction is left open, so its allocations are never committed when the buffer
		// shuts down.
		bufferManager.shutdown();

		// restart: a new log object, buffer manager and transaction manager
		log = new DefaultLog(dir.getPath(), "log", 0);
		log.open();
		bufferManager = new BufferManagerImpl(log);
		bufferManager.startBuffer(FRAMES, CONTAINER_NO, dir.getPath());
		buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		for (PageID id : ids) {
			Assert.assertTrue(exists(id));
		}
		taMgr = new TaMgrImpl(log, bufferManager);
		// Recovery over the reopened log undoes the unfinished transaction's allocations, so the
		// pages that existed before recovery are gone afterwards.
		taMgr.recover();
		for (PageID id : ids) {
			Assert.assertFalse(exists(id));
		}
	}
}
