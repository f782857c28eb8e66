/*
 * Gives each test a fresh transaction manager mockup, a buffer manager mockup holding one buffer
 * of 2048-byte pages for container 0, the subclass's BlobStore and a serializable read-write
 * transaction t1. tearDown shuts the transaction manager down before the buffer manager.
 */
package xtc.server.accessSvc.blob.impl;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xtc.server.accessSvc.blob.BlobStore;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;

/**
 * Store and read back of blobs; subclasses choose the BlobStore implementation.
 */
public abstract class AbstractBlobStoreTest {

	protected static final int CONTAINER_NO = 0;

	protected static final int PAGE_SIZE = 2048;

	protected TaMgrMockup taMgr;

	protected BufferManager bufferManager;

	protected BlobStore blobStore;

	protected XTCtransaction t1;

	/**
	 * Called in setUp after the buffer was created, so an implementation may use the buffer in its
	 * constructor.
	 */
	protected abstract BlobStore createBlobStore(BufferManager bMgr);

	@Before
	public void setUp() throws Throwable {
		taMgr = new TaMgrMockup();
		bufferManager = new BufferManagerMockup(taMgr.getLog());
		// The container file name comes from the concrete test class, so a subclass named XTest
		// uses XTest.cnt and subclasses do not share a file.
		bufferManager.createBuffer(50, PAGE_SIZE, CONTAINER_NO, getClass().getSimpleName() + ".cnt", 20, 20);
		blobStore = createBlobStore(bufferManager);
		t1 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
	}

	@After
	public void tearDown() throws Throwable {
		taMgr.shutdown();
		bufferManager.shutdown();
	}

	/**
	 * An empty blob, a one-byte blob and one spanning many pages (the last one partly filled)
	 * come back byte for byte.
	 */
	@Test
	public void testStoreAndRead() throws Throwable {
		// A fixed seed makes the random bytes identical on every run, so a failure repeats.
		Random random = new Random(4711);
		// 10 * 2048 + 77 = 20557 bytes fills ten pages' worth of data and leaves 77 bytes over.
		for (int size : new int[] { 0, 1, 10 * PAGE_SIZE + 77 }) {
			byte[] data = new byte[size];
			random.nextBytes(data);
			PageID root = blobStore.store(t1, CONTAINER_NO, new ByteArrayInputStream(data));
			assertArrayEquals("blob of " + size + " bytes", data, readAll(blobStore.read(t1, root)));
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		int length;
		// Stops when read returns -1 at end of stream; for 20557 bytes this takes at least 21
		// reads of up to 1000 bytes each.
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		in.close();
		return out.toByteArray();
	}
}
