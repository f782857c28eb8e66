package xtc.server.accessSvc.blob;

import java.io.InputStream;

import xtc.server.XTCexception;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Stores binary large objects in a container; a blob is identified by its root page.
 */
public interface BlobStore {

	/**
	 * Stores the bytes of data in the given container.
	 * 
	 * @return the root page of the stored blob
	 */
	public PageID store(XTCtransaction ta, int containerNo, InputStream data) throws XTCexception;

	/**
	 * @return the bytes of the blob stored at blobRoot
	 */
	public InputStream read(XTCtransaction ta, PageID blobRoot) throws XTCexception;
}
