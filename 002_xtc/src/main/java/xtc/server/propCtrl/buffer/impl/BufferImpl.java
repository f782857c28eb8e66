package xtc.server.propCtrl.buffer.impl;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.fileSvc.XTCioMgr;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.log.PageLogOperationHelper;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.sam.misc.SamBootLoader;
import xtc.server.sam.propCtrl.BufferMXBean;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.util.LRD;
import xtc.server.util.ReplacementStrategy;
import xtc.server.xmlSvc.procedure.InfoContributor;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc.procedure.statistics.ListBuffer;

/**
 * This is an implementation of a buffer holding a fixed number of page
 * handles for one container.
 * 
 * Synchronization order: 1. pageMapping, replacement strategy 2.
 * PageHandle (latch, synchronization)
 */
public final class BufferImpl implements Buffer, InfoContributor {

	/** The logger for this class. */
	private static final Logger log = Logger.getLogger(BufferImpl.class
			.getName());

	/** Debug mode. */
	private static final boolean DEBUG = false;

	/** Fix debug mode. */
	private static final boolean FIX_DEBUG = false;

	/** The mapping between the pageIDs and the pageHandlers. */
	private HashMap<PageID, PageHandle> pageMapping = null;

	/** Statistics: number of buffer hits (page already in buffer). */
	private int numberBufferHits = 0;
	/** Statistics: number of buffer faults (page need to be loaded). */
	private int numberBufferFaults = 0;

	/** The pageHandles contained in this buffer. */
	private PageHandle[] pageHandles = null;

	/** The page size (block size of the container). */
	private final int pageSize;

	/** The buffersize. number of pages contained in buffer. */
	private final int bufferSize;

	/** The bufferManager for this buffer. */
	private final BufferManager bufferManager;

	/** The loggableHelper to create log operations for page (de)allocation. */
	private final PageLogOperationHelper loggableHelper;

	/** The ioManager for this buffer (blockIO). */
	private final XTCioMgr ioMgr;

	/** The replacement strategy. */
	private ReplacementStrategy replacement = null;

	/** The transactionLog. */
	private final Log transactionLog;

	private final BufferMXImpl bufferMXImpl;

	/**
	 * Creates a buffer for a new container in the doc store. Standard
	 * replacement strategy is LRD.
	 * 
	 * @param bufferManager
	 *            The bufferManager for this buffer.
	 * @param ioMgr
	 *            The IOManager for block IO to the harddisk.
	 * @param transactionLog
	 *            The transaction log.
	 * @param bufferSize
	 *            The buffer size (#pages).
	 */
	public BufferImpl(BufferManager bufferManager, XTCioMgr ioMgr,
			Log transactionLog, int bufferSize) {
		Logger.getLogger(getClass()).debug(
				String.format("initializing buffer %s with %s pages", ioMgr
						.getContainerNo(), bufferSize));
		this.bufferManager = bufferManager;
		this.loggableHelper = new PageLogOperationHelper(bufferManager);
		this.pageSize = ioMgr.getBlockSize();
		this.bufferSize = bufferSize;
		this.ioMgr = ioMgr;
		this.transactionLog = transactionLog;

		pageMapping = new HashMap<PageID, PageHandle>();
		// init page handles
		pageHandles = new PageHandle[bufferSize];
		for (int i = 0; i < bufferSize; i++) {
			pageHandles[i] = new PageHandle(i, pageSize);
		}
		numberBufferFaults = 0;
		numberBufferHits = 0;
		replacement = new LRD(bufferSize);

		ListBuffer listBufferProc = (ListBuffer) ProcedureUtil
				.getProcedure(ListBuffer.class.getSimpleName().toLowerCase());
		listBufferProc.addInfoContributor(this);

		this.bufferMXImpl = this.new BufferMXImpl(getContainerNo());
		SamBootLoader.registerBufferManager(bufferMXImpl);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PageHandle allocatePage(XTCtransaction ctransaction)
			throws BufferException {
		return allocatePageInternal(ctransaction, null, true, -1);
	}

	@Override
	public PageHandle allocatePage(XTCtransaction ctransaction, PageID id,
			boolean writeLog, long clrLSN) throws BufferException {
		return allocatePageInternal(ctransaction, id, writeLog, clrLSN);
	}

	/**
	 * Allocates a page in a candidate page handle.
	 * 
	 * <pre>
	 * 1. ReplacementStrategy.getCandidate()
	 * 2. latch the page handle exclusively
	 * 3. flush current block (if valid page id and modified = true) 
	 * 4. allocate OS-block (new one if id = null, else the given block),
	 *    clear and init the page handle and add it to the page mapping
	 * 5. write log if wanted
	 * </pre>
	 */
	private synchronized PageHandle allocatePageInternal(
			XTCtransaction ctransaction, PageID id, boolean writeLog, long clrLSN)
			throws BufferException {
		// allocatePageInternal runs under the buffer monitor, so it takes the monitor before
		// pageMapping. fixPage uses the same order, which follows the class rule of mapping and
		// replacement before the page handle.
		PageHandle handle = null;
		boolean reused = false;
		try {
			// 1. get candidate page handle to allocate page
			handle = allocatePageHandle();

			// 2. lock page handle in order to prevent concurrency problems
			handle.latch.latchExclusive();

			// 3. flush current content if necessary
			PageID pageID = handle.getPageID();
			// A frame that was never used has a null pageID and nothing to write. An unmodified
			// frame already matches its block on disk.
			if (handle.isModified() && pageID != null) {
				flush(handle);
			}

			// 4a. allocate page at the IO Manager
			synchronized (pageMapping) {
				// check if valid PageID already exists in buffer
				if (pageMapping.containsKey(id)) {
					log.error(String
							.format("Page %s is already loaded into buffer", id));
					throw new BufferException(
							"Page %s is already loaded into buffer", id);
				}
				// FIXME Hack to delete record from pageMapping
				if (pageID != null && !handle.isDeleted()) {
					pageMapping.remove(pageID);
				}

				// 4b. allocate and init page handle including @ IO manager
				reused = true;
				handle.clear();
				// After allocateBlock, handle.getPageID() holds the allocated page. For a null id
				// this is the only source of the new page's id.
				allocateBlock(handle, id);

				// TODO Maybe overwriting passed pageID is not good
				if (id == null) {
					id = handle.getPageID();
				}
				pageMapping.put(id, handle);

				// 5. write log if wanted
				if (writeLog) {
					try {
						// A clrLSN of -1 marks a normal update. Any other value writes a
						// compensation record that points at clrLSN. The LSN returned is stored on
						// the page so that flush can force the log up to it first.
						long logUpdate = clrLSN == -1 ? ctransaction
								.logUpdate(loggableHelper
										.createAllocatePageLogOperation(id,
												handle.getType()))
								: ctransaction.logCLR(loggableHelper
										.createAllocatePageLogOperation(id,
												handle.getType()), clrLSN);
						handle.setLSN(logUpdate);
					} catch (TransactionException e) {
						throw new BufferException(
								"Could not write log for page allocation.", e);
					}
				}
			}
			// A new page is marked modified and new, so its first flush writes the block with
			// overwrite set to false.
			handle.setModified(true);
			handle.setNew(true);
			// On success the handle is returned still latched exclusively and with its candidate
			// slot occupied. The caller must unlatch it and call unfixPage.
			return handle;
		} catch (BufferException e) {
			e.printStackTrace();
			// Cleanup mapping
			synchronized (pageMapping) {
				// The id is removed from the mapping only when this call mapped it to this handle.
				// This undoes the put when the log write fails after the mapping was updated.
				if (reused && pageMapping.get(id) == handle) {
					pageMapping.remove(id);
				}
			}
			// Clear Handle; a victim whose old page id is still mapped keeps its page
			if (handle != null && handle.latch.isLatchedExclusive()) {
				if (reused) {
					handle.clear();
				}
				handle.latch.unlatch();
				unfixPage(handle);
			}

			throw e;
		}
	}

	/**
	 * Allocates a new block at os level.
	 * 
	 * @param handle
	 *            The handle to be allocated.
	 * @param id
	 *            The planned id for this block, or null for a new block.
	 * @throws BufferException
	 *             BufferException.
	 */
	private void allocateBlock(PageHandle handle, PageID id)
			throws BufferException {

		// allocate & init page handle including @ IO manager
		try {
			// no planned id to allocate new page
			int i = -1;
			// A block number of -1 asks the IO manager for a fresh block. A given id reuses that
			// block number, for example when redoing an allocation.
			if (id != null) {
				i = id.getBlockNo();
			}
			// Exactly pageSize bytes are copied into the frame. init() then reads the page header,
			// including the PageID, from these bytes.
			System.arraycopy(ioMgr.allocateBlock(i, 1), 0, handle.page, 0,
					pageSize);
			handle.init();

			if (log.isDebugEnabled()) {
				log.debug(String.format(
						"Allocated block %s for page %s in frame %s.", handle
								.getPageID().getBlockNo(), handle.getPageID(),
						handle.getID()));
			}
		} catch (XTCexception cexception) {
			throw new BufferException(cexception, "Allocating block failed");
		}
	}

	/**
	 * Allocates a page handle which is completely empty.
	 * 
	 * @return The empty PageHandle.
	 * @throws BufferException
	 *             If no empty page can be found.
	 */
	private PageHandle allocatePageHandle() throws BufferException {
		int candidate = replacement.getCandidate();
		// The replacement strategy returns -1 when every frame is fixed. With bufferSize 8 and all
		// 8 frames occupied, no page can be loaded or allocated until one is unfixed.
		if (candidate == -1) {
			throw new BufferException("No free buffer position avaliable.");
		}
		// getCandidate occupied the frame, a fix that fix() does not see
		this.bufferMXImpl.fixCnt.incrementAndGet();
		// Candidates are indexes into pageHandles. This holds because the LRD was created with the
		// same bufferSize.
		return pageHandles[candidate];
	}

	/**
	 * {@inheritDoc} <br>
	 * <br>
	 * 
	 * Removes the page from the mapping table, releases its IO block, writes
	 * the deallocation log if wanted and marks the page handle as deleted.
	 * No flush is done for deleted pages.
	 */
	@Override
	public void deletePage(XTCtransaction ctransaction, PageHandle handle,
			boolean writeLog, long clrLSN) throws BufferException {
		PageID pageID = handle.getPageID();
		if (log.isTraceEnabled()) {
			log.trace(String.format("Deleting page %s.", pageID));
		}

		// The returned LSN is not used.
		handle.getLSN();

		synchronized (pageMapping) {
			// 1. remove from mapping table
			pageMapping.remove(pageID);

			// 2. release the block at the IO manager
			int blockNo = pageID.getBlockNo();
			try {
				if (log.isDebugEnabled()) {
					log.debug(String.format(
							"Releasing block %s for deleted page %s in frame %s.",
							blockNo, pageID, handle.getID()));
				}
				ioMgr.releaseBlock(blockNo);
			} catch (XTCexception cexception) {
				throw new BufferException(cexception,
						"Releasing deleted page %s (block %s) failed.", pageID,
						blockNo);
			}

			// 3. write log if wanted
			if (writeLog) {
				try {
					long logUpdate = clrLSN == -1 ? ctransaction
							.logUpdate(loggableHelper
									.createDeallocatePageLogOperation(pageID,
											handle.getType())) : ctransaction
							.logCLR(loggableHelper
									.createDeallocatePageLogOperation(pageID,
											handle.getType()), clrLSN);
					handle.setLSN(logUpdate);
				} catch (TransactionException e) {
					throw new BufferException(
							"Could not write log for page deallocation.", e);
				}
			}
		}

		// 4. reset buffer handle
		handle.setModified(false);
		handle.setNew(false);
		handle.setDeleted(true);
	}

	/**
	 * <br>
	 * {@inheritDoc}
	 * 
	 * TODO: Fix is really harsh at the moment. Think of how to improve this
	 */
	@Override
	public synchronized PageHandle fixPage(XTCtransaction ctransaction,
			PageID id) throws BufferException {
		PageHandle handle = null;
		// Lookup, victim choice and mapping update all happen under the same pageMapping lock. Two
		// threads fixing the same missing page therefore cannot both load it.
		synchronized (pageMapping) {
			// Search for mapped, cached pages
			PageHandle mapped = pageMapping.get(id);
			// Page is already in the buffer
			if (mapped != null) {
				// A deleted frame should already be unmapped. Finding one in the mapping is
				// treated as a load failure, not returned to the caller.
				if (mapped.isDeleted()) {
					log.error("got deleted page from mapping: " + id);
					throw new BufferException("Loading page %s failed.", id);
				}
				handle = mapped;
				// On a hit, the handle is only occupied and not latched. The caller takes whatever
				// latch it needs.
				fix(handle);
				synchronized (this) {
					++this.numberBufferHits;
					this.bufferMXImpl.hitCnt.incrementAndGet();
				}

				// page is not in the buffer
			} else {
				// We need to read the page from disk

				// Step 1 select a victim (pageHandle)
				handle = allocatePageHandle();
				PageID pageID = handle.getPageID();

				if (handle.isDeleted()) {
					log
							.debug("selected deleted pageHandle as victim: "
									+ (pageID == null ? "null" : pageID));
				}
				// FIXME Cleanup mappping ==> Bad workaround!
				if (pageID != null && !handle.isDeleted()) {
					pageMapping.remove(pageID);
				}

				// Step 2: lock page handle, flush page handle (if page not
				// null)
				// and read the new block from disk

				// Step 2.1 Lock the selected victim page in order to flush the
				// page
				// to the disk and read the new block.
				handle.latch.latchExclusive();

				// Step 2.2: flush current content if necessary
				if (pageID != null) {
					// flush(handle) writes only when the frame is modified, so calling it for any
					// non-null pageID is enough.
					flush(handle);
				}

				// Step 2.3: read new block at os level
				try {
					loadBlock(handle, id);
					// The frame is unlatched but stays occupied. The caller owns the fix and must
					// call unfixPage.
					handle.latch.unlatch();
				} catch (BufferException e) {
					// A failed load clears the frame and frees its slot, and the mapping is never
					// updated. The frame then looks empty to the next candidate selection.
					handle.clear();
					handle.latch.unlatch();
					unfix(handle);
					throw e;
				}

				// update mapping (synch insertions to mapping)
				pageMapping.put(id, handle);
				// Statistics
				synchronized (this) {
					++this.numberBufferFaults;
					this.bufferMXImpl.faultCnt.incrementAndGet();
				}
			}
		}
		return handle;
	}

	/**
	 * Loads a block into the given page handle.
	 * 
	 * @param handle
	 *            The handle to read.
	 * @param id
	 *            The id of the page to load.
	 * @return Always true.
	 * @throws BufferException
	 *             If the block could not be loaded.
	 */
	private boolean loadBlock(PageHandle handle, PageID id)
			throws BufferException {
		int blockNo = id.getBlockNo();
		try {
			if (log.isTraceEnabled()) {
				log.trace(String.format(
						"Loading block %s for page %s in frame %s.", blockNo,
						id, handle.getID()));
			}

			byte[] bs = ioMgr.readBlock(blockNo);
			if (bs == null) {
				throw new BufferException("Loading block %s (pageID %s) failed.",
						blockNo, id);
			}

			// resetFlags comes before init, so flags left over from the victim's previous page do
			// not carry over to the newly read page.
			System.arraycopy(bs, 0, handle.page, 0, pageSize);
			handle.resetFlags();
			handle.init();

		} catch (Throwable e) {
			if (log.isDebugEnabled()) {
				log.error(e);
			}
			throw new BufferException(e, "Loading block %s (pageID %s) failed.",
					blockNo, id);
		}
		return true;
	}

	@Override
	public void flush() throws BufferException {
		PageHandle handle = null;
		try {
			for (int i = 0; i < this.bufferSize; ++i) {
				handle = this.pageHandles[i];
				// Fix to ensure that page handle within syn block
				this.fix(handle);
				handle.latch.latchShared();
				this.flush(handle);
				handle.latch.unlatch();
				this.unfix(handle);
				handle = null;
			}
		} finally {
			if (handle != null && handle.latch.isLatchedShared()) {
				handle.latch.unlatch();
				this.unfix(handle);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void flushAssigned(XTCtransaction ctransaction)
			throws BufferException {
		PageHandle handle = null;
		try {
			for (int i = 0; i < this.bufferSize; ++i) {
				handle = this.pageHandles[i];
				this.fix(handle);
				// Only frames assigned to this transaction are written. flush(handle) resets the
				// assignment once the frame is clean.
				if (handle.isAssignedTo(ctransaction)) {
					handle.latch.latchShared();
					this.flush(handle);
					handle.latch.unlatch();
					// Unassignment is done by flush procedure
				}
				this.unfix(handle);
				handle = null;
			}
		} finally {
			if (handle != null && handle.latch.isLatchedShared()) {
				handle.latch.unlatch();
				this.unfix(handle);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void flush(PageHandle handle) throws BufferException {
		// Flushing runs under the buffer monitor, so it cannot overlap with allocation or fixPage,
		// which hold the same monitor.
		synchronized (this) {
			try {
				PageID pageID = handle.getPageID();
				if (handle.isModified()) {
					int blockNo = pageID.getBlockNo();
					if (log.isTraceEnabled()) {
						log.trace(String.format(
								"Flushing block %s for page %s in frame %s.",
								blockNo, pageID, handle.getID()));
					}

					// copy page to byte array and write it to ioMgr
					byte[] bs = new byte[pageSize];
					// The page is copied first, and the copy is what gets written. Later changes
					// to handle.page do not alter the bytes passed to the IO manager.
					System.arraycopy(handle.page, 0, bs, 0, pageSize);

					// WAL principle: flush log at least until pageLSN on block
					transactionLog.flush(handle.getLSN());

					// A page that has never been written yet is stored with overwrite set to
					// false. All later flushes overwrite the existing block.
					boolean overwrite = !handle.isNew();
					// Be sure that Blockheader is correct... before called
					// ioMngr do not change handle.page in the meantime!
					ioMgr.writeBlock(bs, overwrite);
					handle.setModified(false);
					handle.setNew(false);
					// page handle is flushed => can be assigned
					handle.setAssignedTo(null);
				}
			} catch (XTCexception cexception) {
				System.out.println(PageID.fromBytes(handle.page));
				throw new BufferException(cexception,
						"Flushing page handle %s failed", handle);
			} catch (LogException e) {
				throw new BufferException(e, "Flushing log failed.");
			}
		}
	}

	/**
	 * Clears the buffer.
	 * 
	 * @throws BufferException
	 *             If exceptions appears during flush.
	 */
	@Override
	public void clear() throws BufferException {
		log.warn("Warning: buffer clear is not concurrency proof yet.");

		// Modified pages are written out before the mapping and frames are reset. Otherwise their
		// changes would be lost.
		flush();
		synchronized (pageMapping) {
			// reset hashtable
			pageMapping.clear();
			replacement.reset();

			// reset existing page handles (hashmapping)
			for (PageHandle handle : pageHandles) {
				handle.resetFlags();
				// After clear, every frame has a null pageID. Later allocations and faults then
				// skip both flushing and mapping removal for these frames.
				handle.init(null);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param handle
	 *            The page handle to unfix.
	 * @throws BufferException
	 *             If handle can not be released
	 */
	@Override
	public void unfixPage(PageHandle handle) throws BufferException {

		// call function for exclusive replacement access!
		unfix(handle);

	}

	/**
	 * Unfixes given page handle.
	 * 
	 * @param handle
	 *            PageHandle.
	 * @throws BufferException
	 *             BufferException
	 */
	private void unfix(PageHandle handle) throws BufferException {
		this.bufferMXImpl.unfixCnt.incrementAndGet();
		replacement.free(handle.getID());
	}

	/**
	 * Fixes this page handle.
	 * 
	 * @param handle
	 *            The PageHandle.
	 * @throws BufferException
	 *             The BufferException.
	 */
	private void fix(PageHandle handle) throws BufferException {
		this.bufferMXImpl.fixCnt.incrementAndGet();
		replacement.occupy(handle.getID());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long checkMinRedoLSN() {
		// The lowest redo LSN across all frames is the oldest log position recovery still needs.
		// For redo LSNs 40, 17 and 90 the result is 17. With no frames, the result stays
		// Long.MAX_VALUE.
		long minRecLSN = Long.MAX_VALUE;
		for (int i = 0; i < bufferSize; i++) {
			PageHandle pageHandle = pageHandles[i];
			minRecLSN = Math.min(minRecLSN, pageHandle.getRedoLSN());
		}
		return minRecLSN;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFixCount() {
		return replacement.getOccupationCountSum();
	}

	// internal help methods --

	/**
	 * Checks if given PageHandle is in correct range.
	 * 
	 * @param pageHandle
	 *            The PageHandle.
	 * @throws BufferException
	 *             The BufferException.
	 */
	private void checkPageHandleValid(PageHandle pageHandle)
			throws BufferException {
		// Valid frame ids are 0 to bufferSize - 1. With bufferSize 8 that is [0, 7].
		if ((pageHandle.getID() >= 0) && (pageHandle.getID() <= bufferSize - 1)) {
			return;
		}
		throw new BufferException("Page handle %s is out auf range [0, %s]",
				pageHandle, bufferSize - 1);
	}

	/**
	 * Check if PageHandle is fixed.
	 * 
	 * @param pageHandle
	 *            The PageHandle.
	 * @throws BufferException
	 *             The BufferException.
	 */
	private void checkPageHandleFixed(PageHandle pageHandle)
			throws BufferException {
		// A handle counts as fixed when the replacement strategy holds at least one occupation for
		// its frame.
		if (replacement.getOccupationCount(pageHandle.getID()) == 0) {
			throw new BufferException("Page handle %s is not fixed", pageHandle);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getBufferHitCount() {
		return numberBufferHits;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int getBufferFaultCount() {
		return numberBufferFaults;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void resetCounters() {
		numberBufferHits = 0;
		numberBufferFaults = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int getContainerNo() {
		return ioMgr.getContainerNo();
	}

	/**
	 * Prints status information about this buffer.
	 */
	@Override
	public void printStatus(PrintStream stream) {
		try {
			synchronized (this.pageMapping) {
				HashSet<PageID> set = new HashSet<PageID>();
				stream.format("Status of buffer : %s", ioMgr
						.getContainerFilename());
				stream.println();
				for (PageID id : this.pageMapping.keySet()) {
					PageHandle handle = this.pageMapping.get(id);
					// Each listed frame is occupied while its fields are read, so it cannot be
					// chosen as a victim mid-print.
					this.fix(handle);
					// Two mapping keys resolving to frames with the same PageID abort the listing.
					if (set.contains(handle.getPageID())) {
						throw new RuntimeException();
					}
					set.add(handle.getPageID());
					stream.format(
							"%s TYPE=%s FIXCOUNT=%s LSN=%s NEW=%s MODIFIED=%s DELETED=%s",
							handle, handle.getType(), replacement
									.getOccupationCount(handle.getID()),
							handle.getLSN(), handle.isNew(), handle
									.isModified(), handle.isDeleted());
					stream.println();
					this.unfix(handle);
				}
			}
		} catch (BufferException e) {
			stream.print("\n Error printing status: " + e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown(boolean force) throws BufferException {
		ListBuffer listBufferProc = (ListBuffer) ProcedureUtil
				.getProcedure(ListBuffer.class.getSimpleName().toLowerCase());
		listBufferProc.removeInfoContributor(this);

		// Dirty pages are flushed before the fix count is checked. A forced shutdown therefore
		// still writes them, even when pages remain fixed.
		flush();
		synchronized (this) {
			if (replacement.getOccupationCountSum() > 0) {
				// With force set, still-fixed pages only produce a warning. Without it, the
				// container stays open and the exception is thrown.
				if (force) {
					log
							.warn(String
									.format(
											"Clolsing container '%s' because some pages are still fixed in the buffer.",
											ioMgr.getContainerFilename()));
				} else {
					throw new BufferException(
							String
									.format(
											"Cannot close container '%s' because some pages are still fixed in the buffer.",
											ioMgr.getContainerFilename()));
				}
			}
			pageMapping.clear();
			try {
				ioMgr.stopMgr();
			} catch (XTCexception cexception) {
				throw new BufferException(cexception,
						"Error while closing container file.");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return ioMgr.getContainerFilename();
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public String getInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("Buffer #" + this.ioMgr.getContainerNo()
				+ " for container file " + this.ioMgr.getContainerFilename()
				+ ", bufferSize=" + bufferSize + ", replacement="
				+ replacement + ", " + this.getFixCount()
				+ " fixed buffer positions.\n");
		builder.append("  " + numberBufferHits + " hits, " + numberBufferFaults
				+ " faults.\n");

		try {
			synchronized (this.pageMapping) {
				HashSet<PageID> set = new HashSet<PageID>();
				for (PageID id : this.pageMapping.keySet()) {
					PageHandle handle = this.pageMapping.get(id);
					// The frame is occupied while it is printed, the same as in printStatus.
					this.fix(handle);
					if (set.contains(handle.getPageID())) {
						throw new RuntimeException();
					}
					set.add(handle.getPageID());
					builder
							.append(String
									.format(
											"%s TYPE=%s FIXCOUNT=%s LSN=%s NEW=%s MODIFIED=%s DELETED=%s",
											handle, handle.getType(),
											replacement.getOccupationCount(handle
													.getID()), handle.getLSN(),
											handle.isNew(), handle.isModified(),
											handle.isDeleted()));
					builder.append("\n");
					this.unfix(handle);
				}
			}
		} catch (BufferException e) {
			builder.append("\n Error printing status: " + e.getMessage());
		}

		return builder.toString();
	}

	@Override
	public int getInfoID() {
		return this.getContainerNo();
	}

	private class BufferMXImpl implements BufferMXBean {

		private AtomicLong hitCnt = new AtomicLong(0);

		private AtomicLong faultCnt = new AtomicLong(0);

		private AtomicLong fixCnt = new AtomicLong(0);

		private AtomicLong unfixCnt = new AtomicLong(0);

		private final int containerNo;

		public BufferMXImpl(int containerNo) {
			this.containerNo = containerNo;
		}

		public void reset() {
			this.hitCnt.set(0);
			this.faultCnt.set(0);
			this.fixCnt.set(0);
			this.unfixCnt.set(0);
		}

		@Override
		public long getFaultCnt() {
			return this.faultCnt.intValue();
		}

		@Override
		public long getHitCnt() {
			return this.hitCnt.intValue();
		}

		@Override
		public String getUniqueName() {
			return Integer.toString(this.containerNo);
		}

		@Override
		public long getUnfixCnt() {
			return this.unfixCnt.intValue();
		}

		@Override
		public long getFixCnt() {
			return this.fixCnt.intValue();
		}

		@Override
		public int getMBufferSize() {
			return BufferImpl.this.bufferSize;
		}

		@Override
		public int getMPageSize() {
			return BufferImpl.this.pageSize;
		}

		@Override
		public int getMContainerNo() {
			return this.containerNo;
		}

		@Override
		public long getFreePageCount() {
			// Free frames are the frames not present in the mapping. With bufferSize 100 and 40
			// mapped pages, the result is 60.
			return BufferImpl.this.bufferSize
					- BufferImpl.this.pageMapping.size();
		}

		@Override
		public long getTotalPageCount() {
			return BufferImpl.this.bufferSize;
		}

		@Override
		public long getUsedPageCount() {
			return BufferImpl.this.pageMapping.size();
		}

		@Override
		public long getAccessCount() {

			// Every fixPage ends as either a hit or a fault. With 70 hits and 30 faults, the
			// access count is 100.
			return BufferImpl.this.numberBufferFaults
					+ BufferImpl.this.numberBufferHits;
		}
	}
}
