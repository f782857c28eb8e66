package xtc.server.fileSvc;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.impl.DefaultLog;

public class XTCioMgr01Test {

	private File dir;

	@Before
	public void setUp() throws Throwable {
		dir = Files.createTempDirectory("xtc-io").toFile();
	}

	@After
	public void tearDown() {
		// Files go first, because File.delete does not remove a directory that still has entries.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/**
	 * The server's container path (legacy storage): create a container,
	 * write a page, shut down, open it again and read the page back.
	 */
	@Test
	public void testCreateWriteReopenRead() throws Throwable {
		String path = new File(dir, "system.xtc").getPath();
		Log log = new DefaultLog(dir.getPath(), "log", 0);
		log.open();

		BufferManagerImpl bm = new BufferManagerImpl(log);
		// 4 frames of 512 bytes for container 0, so the 6 pages cannot all stay in memory.
		bm.createBuffer(4, 512, 0, path, 2, 2);
		Buffer buffer = bm.getBufferForContainer(0);
		PageID[] ids = new PageID[6];
		for (int i = 0; i < ids.length; i++) {
			PageHandle h = buffer.allocatePage(null, null, false, -1);
			// Writes just past the general header, leaving the header intact.
			h.writeInt(PageHandle.GENERAL_HEADER_SIZE, 4711 + i);
			ids[i] = h.getPageID();
			// The latch is released before the page is unfixed.
			h.latch.unlatch();
			buffer.unfixPage(h);
			// page value 0 means "no page"; block 0 is never handed out, the first page is block 1
			Assert.assertEquals(i + 1, ids[i].getBlockNo());
		}
		// Shutdown writes the pages, so the reopened container must find them on disk.
		bm.shutdown();

		bm = new BufferManagerImpl(log);
		// startBuffer opens the existing container instead of creating one.
		bm.startBuffer(4, 0, path);
		buffer = bm.getBufferForContainer(0);
		for (int i = 0; i < ids.length; i++) {
			PageHandle h = buffer.fixPage(null, ids[i]);
			Assert.assertEquals(4711 + i, h.readInt(PageHandle.GENERAL_HEADER_SIZE));
			buffer.unfixPage(h);
		}
		try {
			// Blocks 1..6 were allocated. Block 7 never was.
			buffer.fixPage(null, new PageID(0, ids.length + 1));
			Assert.fail("a block never allocated must not be readable");
		} catch (BufferException expected) {
		}
		bm.shutdown();
		log.close();
	}

	/**
	 * A container that was not stopped gets its allocation state back from
	 * the block headers.
	 */
	@Test
	public void testReopenWithoutStop() throws Throwable {
		String path = new File(dir, "c1.xtc").getPath();
		XTCioMgr01 io = new XTCioMgr01(1, path, 256, 4, 4, false);
		byte[] written = io.allocateBlock(-1, 1);
		written[100] = 42;
		io.writeBlock(written, true);
		byte[] released = io.allocateBlock(-1, 1);
		io.writeBlock(released, true);
		// Released after being written, so the reopened manager must see it free.
		io.releaseBlock(blockNo(released));
		// no stopMgr: the map at the end of the file is missing

		XTCioMgr01 reopened = new XTCioMgr01(1, path);
		int blockNo = blockNo(written);
		Assert.assertTrue(reopened.getBlockIsUsed(blockNo));
		Assert.assertFalse(reopened.getBlockIsUsed(blockNo(released)));
		Assert.assertEquals(42, reopened.readBlock(blockNo)[100]);
		reopened.stopMgr();
	}

	private static int blockNo(byte[] block) {
		// PageID.fromBytes reads the page ID stored in the block's bytes.
		return PageID.fromBytes(block).getBlockNo();
	}
}
