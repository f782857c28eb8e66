/*
 * Creates a block space of 128-byte blocks in a temporary directory and writes five blocks. It
 * releases one block, closes the space, reopens it with a new instance and checks the block size,
 * the allocation state and the contents. setUp and tearDown create and remove the directory for
 * each test.
 */
package xtc.server.store;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DefaultBlockSpaceTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("xtc-store").toFile();
	}

	@After
	public void tearDown() {
		// Only files directly in the directory are deleted; listFiles does not descend, and
		// dir.delete fails if subdirectories are left.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/**
	 * Create, fill beyond the initial size, close, reopen and read back; the
	 * allocation state survives.
	 */
	@Test
	public void testCreateWriteReopenRead() throws Exception {
		BlockSpace space = new DefaultBlockSpace(dir.getPath(), 3);
		// After create the space is closed, so it must be opened before it can be used.
		space.create(128, 2, 0.5);
		Assert.assertTrue(space.isClosed());
		space.open();
		byte[] block = new byte[128];
		for (int i = 0; i < 5; i++) {
			// On a fresh space, allocate(-1) hands out block numbers 0 to 4 in order.
			Assert.assertEquals(i, space.allocate(-1));
			Arrays.fill(block, (byte) i);
			space.write(i, block);
		}
		space.release(1);
		space.close();

		BlockSpace reopened = new DefaultBlockSpace(dir.getPath(), 3);
		reopened.open();
		Assert.assertEquals(128, reopened.sizeOfBlock());
		Assert.assertFalse(reopened.isUsed(1));
		reopened.read(4, block);
		// Block 4 was filled with the byte 4, so its last byte proves the contents were read back.
		Assert.assertEquals(4, block[127]);
		try {
			reopened.read(1, block);
			Assert.fail("a released block must not be readable");
		} catch (StoreException expected) {
		}
		// The released block 1 is the first one handed out again after the reopen.
		Assert.assertEquals(1, reopened.allocate(-1));
		reopened.close();
	}
}
