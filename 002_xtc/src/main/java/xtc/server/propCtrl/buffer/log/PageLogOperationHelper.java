package xtc.server.propCtrl.buffer.log;

import java.nio.ByteBuffer;

import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.LogOperation;

/**
 * Creates the log operations for page allocations and deallocations.
 */
public class PageLogOperationHelper {

	private final BufferManager bufferManager;

	public PageLogOperationHelper(BufferManager bufferManager) {
		this.bufferManager = bufferManager;
	}

	public PageLogOperation createAllocatePageLogOperation(PageID pageID, int pageType) {
		return new AllocatePageLogOperation(pageID, pageType);
	}

	public PageLogOperation createDeallocatePageLogOperation(PageID pageID, int pageType) {
		return new DeallocatePageLogOperation(pageID, pageType);
	}

	/**
	 * Rebuilds a page log operation from its type and the bytes written by
	 * toBytes; null if the type is no page operation.
	 */
	public PageLogOperation fromBytes(byte type, ByteBuffer bb) {
		return null; // TODO
	}

	private abstract class PageTypeLogOperation extends PageLogOperation {
		protected final int pageType;

		PageTypeLogOperation(byte type, PageID pageID, int pageType) {
			super(type, pageID);
			this.pageType = pageType;
		}

		@Override
		public void toBytes(ByteBuffer bb) {
			super.toBytes(bb);
			bb.put((byte) pageType);
		}

		@Override
		public int getSize() {
			return BASE_SIZE + 1;
		}
	}

	private final class AllocatePageLogOperation extends PageTypeLogOperation {
		AllocatePageLogOperation(PageID pageID, int pageType) {
			super(ALLOCATE, pageID, pageType);
		}

		@Override
		public void undo(XTCtransaction tx, long undoNextLSN) throws TransactionException {
		}

		@Override
		public void redo(long lsn) throws TransactionException {
		}
	}

	private final class DeallocatePageLogOperation extends PageTypeLogOperation {
		DeallocatePageLogOperation(PageID pageID, int pageType) {
			super(DEALLOCATE, pageID, pageType);
		}

		@Override
		public void undo(XTCtransaction tx, long undoNextLSN) throws TransactionException {
		}

		@Override
		public void redo(long lsn) throws TransactionException {
		}
	}
}
