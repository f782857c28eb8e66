package xtc.server.accessSvc.blob.impl;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import org.junit.Test;

import xtc.server.accessSvc.blob.BlobStore;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;

public class SimpleBlobStoreTest {

	@Test
	public void storedBlobIsReadBack() throws Throwable {
		TaMgrMockup taMgr = new TaMgrMockup();
		BufferManagerMockup bufferManager = new BufferManagerMockup(taMgr.getLog());
		bufferManager.createBuffer(50, 2048, 0, "SimpleBlobStoreTest.cnt", 20, 20);
		XTCtransaction ta = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);

		// spans many chunks and pages, the last chunk only partly filled
		byte[] data = new byte[20000 + 77];
		new Random(4711).nextBytes(data);

		BlobStore store = new SimpleBlobStore(bufferManager);
		PageID root = store.store(ta, 0, new ByteArrayInputStream(data));

		InputStream in = store.read(ta, root);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}

		assertArrayEquals(data, out.toByteArray());
	}
}
