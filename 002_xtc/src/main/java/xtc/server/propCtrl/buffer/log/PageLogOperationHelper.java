package xtc.server.propCtrl.buffer.log;

import java.nio.ByteBuffer;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;

/**
 * Creates the log operations for page allocations and deallocations. The
 * operations undo and redo themselves through the buffer of their page,
 * found by the buffer manager.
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
	 * toBytes.
	 * 
	 * @return the operation, or null if the type is no page operation or the
	 *         bytes are too short
	 */
	public PageLogOperation fromBytes(byte type, ByteBuffer bb) {
		// Four bytes of page ID plus one byte of page type. A shorter record gives null and
		// consumes nothing.
		if (bb.remaining() < PageID.getSize() + 1) {
			return null;
		}
		byte[] id = new byte[PageID.getSize()];
		bb.get(id);
		PageID pageID = PageID.fromBytes(id);
		// Masked so that types 128-255 come back positive. toBytes keeps only the low byte, so
		// types above 255 do not survive the round trip.
		int pageType = bb.get() & 0xFF;
		// The bytes are consumed even when the type is unknown and null is returned.
		switch (type) {
		case PageLogOperation.ALLOCATE:
			return createAllocatePageLogOperation(pageID, pageType);
		case PageLogOperation.DEALLOCATE:
			return createDeallocatePageLogOperation(pageID, pageType);
		default:
			return null;
		}
	}

	/**
	 * Fixes the page for recovery.
	 * 
	 * @return the page, or null if it cannot be read (its block is not
	 *         allocated)
	 */
	private static PageHandle fixIfAllocated(Buffer buffer, PageID pageID) {
		try {
			// A null transaction, as recovery runs outside any transaction.
			return buffer.fixPage(null, pageID);
		} catch (BufferException e) {
			return null;
		}
	}

	/**
	 * Page ID plus page type (one byte).
	 */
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
			// BASE_SIZE plus the page type byte; this must match what toBytes writes.
			return BASE_SIZE + 1;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[page=" + pageID + ", pageType=" + pageType + "]";
		}
	}

	private final class AllocatePageLogOperation extends PageTypeLogOperation {
		AllocatePageLogOperation(PageID pageID, int pageType) {
			super(ALLOCATE, pageID, pageType);
		}

		/** Deletes the page again, logging a CLR. */
		@Override
		public void undo(XTCtransaction tx, long undoNextLSN) throws TransactionException {
			try {
				Buffer buffer = bufferManager.getBufferForPage(pageID);
				PageHandle handle = buffer.fixPage(tx, pageID);
				handle.latch.latchExclusive();
				try {
					// Passing undoNextLSN makes the deletion a CLR, so an undo repeated after a
					// crash skips this step.
					buffer.deletePage(tx, handle, true, undoNextLSN);
				} finally {
					// In finally, since deletePage leaves the latch and the fix to the caller.
					handle.latch.unlatch();
					buffer.unfixPage(handle);
				}
			} catch (BufferException e) {
				throw new TransactionException(e, "Could not undo the allocation of page %s.", pageID);
			}
		}

		/** Allocates the page if its block is not allocated. */
		@Override
		public void redo(long lsn) throws TransactionException {
			try {
				Buffer buffer = bufferManager.getBufferForPage(pageID);
				PageHandle handle = fixIfAllocated(buffer, pageID);
				// The block is already allocated, so redo changes nothing and may run any number
				// of times.
				if (handle != null) {
					buffer.unfixPage(handle);
					return;
				}
				// Not logged, because the record being replayed is already in the log.
				handle = buffer.allocatePage(null, pageID, false, -1);
				// The page LSN marks this allocation as applied; DeallocatePageLogOperation.redo
				// compares against it.
				handle.setLSN(lsn);
				handle.latch.unlatch();
				buffer.unfixPage(handle);
			} catch (BufferException e) {
				throw new TransactionException(e, "Could not redo the allocation of page %s.", pageID);
			}
		}
	}

	private final class DeallocatePageLogOperation extends PageTypeLogOperation {
		DeallocatePageLogOperation(PageID pageID, int pageType) {
			super(DEALLOCATE, pageID, pageType);
		}

		/** Allocates the page again (same block), logging a CLR. */
		@Override
		public void undo(XTCtransaction tx, long undoNextLSN) throws TransactionException {
			try {
				Buffer buffer = bufferManager.getBufferForPage(pageID);
				// Same page ID as before, logged as a CLR through undoNextLSN.
				PageHandle handle = buffer.allocatePage(tx, pageID, true, undoNextLSN);
				handle.latch.unlatch();
				buffer.unfixPage(handle);
			} catch (BufferException e) {
				throw new TransactionException(e, "Could not undo the deallocation of page %s.", pageID);
			}
		}

		/**
		 * Releases the page if it is still allocated and has not been allocated
		 * anew after this record (page LSN below lsn). A page LSN of 0 marks a
		 * page allocated without log (index overflow, split and load pages), which
		 * may be a reuse after this record, so such a page is kept.
		 */
		@Override
		public void redo(long lsn) throws TransactionException {
			try {
				Buffer buffer = bufferManager.getBufferForPage(pageID);
				PageHandle handle = fixIfAllocated(buffer, pageID);
				if (handle == null) {
					return;
				}
				// For example, with a record at LSN 500, a page at LSN 300 is deleted, while a
				// page at 700 was allocated later and is kept.
				if (handle.getLSN() > 0 && handle.getLSN() < lsn) {
					handle.latch.latchExclusive();
					try {
						buffer.deletePage(null, handle, false, -1);
					} finally {
						handle.latch.unlatch();
					}
				}
				// Unfixed in both cases, since deletePage leaves the fix to the caller.
				buffer.unfixPage(handle);
			} catch (BufferException e) {
				throw new TransactionException(e, "Could not redo the deallocation of page %s.", pageID);
			}
		}
	}
}
