/*
 * Supplies a SimpleBlobStore built over the given BufferManager as the store AbstractBlobStoreTest
 * creates.
 */
package xtc.server.accessSvc.blob.impl;

import xtc.server.accessSvc.blob.BlobStore;
import xtc.server.propCtrl.manager.BufferManager;

/**
 * Test for SimpleBlobStore.
 *
 */
public class SimpleBlobTest extends AbstractBlobStoreTest {

	@Override
	protected BlobStore createBlobStore(BufferManager bMgr) {
		return new SimpleBlobStore(bMgr);
	}
}
