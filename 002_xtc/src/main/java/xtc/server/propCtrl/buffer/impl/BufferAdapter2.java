package xtc.server.propCtrl.buffer.impl;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.log.PageLogOperationHelper;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.trace.NativeTracer;
import xtc.server.sam.UniqueObject;
import xtc.server.sam.misc.SamBootLoader;
import xtc.server.sam.propCtrl.BufferMXBean;
import xtc.server.store.BlockSpace;
import xtc.server.store.StoreException;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.util.Config;

/**
 * <p>
 * Implementation of Buffer ver. 2.
 * </p>
 * 
 * 
 */
public final class BufferAdapter2 implements Buffer {

    /* Logger */
    private static final Logger logger = Logger.getLogger(BufferAdapter2.class);

    /** debug flag. */
    private static final boolean DEBUG = false;

    /** fix debug flag. */
    @SuppressWarnings("unused")
    private static final boolean FIX_DEBUG = false;

    /**
     * Mapping from page number to frame.
     */
    private final HashMap<PageID, Frame> pageNoToFrame;

    /** page size, set during open() */
    private int pageSize;

    /**
     * Buffer size. The number of frames this buffer manages and therefore the capacity.
     */
    private final int bufferSize;

    private final BufferManager bufferManager;

    /**
     * Used for creating log operations while allocating / freeing pages.
     */
    private final PageLogOperationHelper loggableHelper;

    /**
     * Replacement policy.
     */
    private final Policy policy;

    private final Log log;

    /** MXBean implementation */
    private final BufferMXImpl mxi;

    /**
     * Block space cache is using.
     */
    private final BlockSpace blockSpace;

    /** if {@code true}, no warning is logged when a fixed frame is chosen as victim. */
    private boolean ignoreFix = false;

    private static final NativeTracer tracer = NativeTracer.getInstance();

    /**
     * Constructor with parameter blockspace, replacementPolicy, maxFrames, log.
     * 
     * @param blockSpace
     *            block space where pages are stored.
     * @param replacementPolicy
     *            policy to use.
     * @param maxFrames
     *            buffer size.
     * @param log
     *            log to use.
     * @throws BufferException
     *             if an error occurrs.
     */
    public BufferAdapter2(BlockSpace blockSpace, Policy replacementPolicy, int maxFrames, Log log,
            BufferManager bufferManager) throws BufferException {
        Logger logger = Logger.getLogger(getClass());
        logger.debug(String.format("buffer %s with %s pages created, for blockspace %s with policy %s", getClass()
                .getSimpleName(), maxFrames, blockSpace.getId(), replacementPolicy.getClass().getSimpleName()));

        this.bufferManager = bufferManager;
        this.loggableHelper = new PageLogOperationHelper(bufferManager);

        this.log = log;
        this.blockSpace = blockSpace;
        // Must run before the frame loop below, because open() sets pageSize, which sizes every
        // frame's byte array.
        open();
        this.bufferSize = maxFrames;
        this.pageNoToFrame = new HashMap<PageID, Frame>();
        this.policy = replacementPolicy;

        // Materialize all frames
        for (Frame f : this.policy.getFrames()) {
            // Every frame owned by the policy gets a page-sized array up front, so loadBlock and
            // flush can read and write blocks in place with no later allocation.
            f.setPage(new byte[this.pageSize]);
        }
        this.mxi = new BufferMXImpl();

        // initialize ignoreFix
        if (Config.check(BufferProperties.FIX_IGNORE) != null) {
            ignoreFix = Config.getBoolean(BufferProperties.FIX_IGNORE);
        }

        // Registration comes last so that the MXBean is published only after every field it reads
        // is set.
        SamBootLoader.registerBufferManager(mxi);
    }

    /**
     * Constructor with parameter blockspace, maxFrames, log, bufferManager.
     * 
     * @param blockSpace
     *            the blockspace to store pages.
     * @param maxFrames
     *            buffer size.
     * @param log
     *            log to use.
     * @throws BufferException
     *             if an error occurrs.
     */
    public BufferAdapter2(BlockSpace blockSpace, int maxFrames, Log log, BufferManager bufferManager)
            throws BufferException {
        this(blockSpace, PolicyFactory.createPolicy(maxFrames), maxFrames, log, bufferManager);
    }

    /** opens the file, at the moment - really opens when closed */
    public synchronized void open() throws BufferException {
        try {
            if (blockSpace.isClosed()) {
                blockSpace.open();
            }
            pageSize = blockSpace.sizeOfBlock();
        } catch (StoreException e) {
            throw new BufferException(e, -1);
        }
    }

    @Override
    public PageHandle allocatePage(XTCtransaction ctransaction) throws BufferException {
        return allocatePageInternal(ctransaction, null, true, -1);
    }

    @Override
    public PageHandle allocatePage(XTCtransaction ctransaction, PageID pageID, boolean writeLog, long compensatedLSN)
            throws BufferException {
        return allocatePageInternal(ctransaction, pageID, writeLog, compensatedLSN);
    }

    /**
     * Order matters: the victim is latched, then its dirty page is flushed, and only then is its
     * old mapping dropped and the frame reused. Reusing the frame before the flush would lose the
     * victim's changes.
     */
    private synchronized PageHandle allocatePageInternal(XTCtransaction ctransaction, PageID pageID,
            boolean writeLog, long compensatedLSN) throws BufferException {

        Frame pageHandle = null;
        boolean reused = false;
        boolean fixed = false;
        try {
            pageHandle = allocatePageHandle();
            pageHandle.latch.latchExclusive();
            PageID thisPageID = pageHandle.getPageID();
            if (pageHandle.isModified() && thisPageID != null) {
                flush(pageHandle);
            }

            // A null pageID asks the block space to choose the block, and a HashMap holds at most
            // one null key, so this check passes unless a null key was stored earlier.
            if (pageNoToFrame.containsKey(pageID)) {
                logger.error(String.format("Page %s is already loaded into buffer", pageID));

                throw new BufferException("Page %s is already loaded into buffer", pageID);
            }
            // A deleted frame was already removed from the map in deletePage, so it is skipped
            // here so that no later mapping under the same ID is removed.
            if (thisPageID != null && !pageHandle.isDeleted()) {
                pageNoToFrame.remove(thisPageID);
            }
            reused = true;
            pageHandle.clear();
            /* Allocate a new empty page. */
            allocateBlock(pageHandle, pageID);

            /* Register new page at HashMap. */
            if (pageID == null) {
                pageID = pageHandle.getPageID();
            }

            // A requested ID is stored as given; allocateBlock has already made sure it equals the
            // frame's own ID.
            pageNoToFrame.put(pageID, pageHandle);

            /* Add page to replacement policy management. */
            policy.fix(pageHandle);
            mxi.fixCnt++;
            fixed = true;

            if (writeLog) {
                try {
                    long l = -1;
                    // An LSN of -1 means a normal forward operation logged with logUpdate; any
                    // other value is the LSN being compensated, and a CLR is written instead.
                    if (compensatedLSN == -1) {
                        l = ctransaction.logUpdate(loggableHelper.createAllocatePageLogOperation(pageID, pageHandle
                                .getType()));
                    } else {
                        l = ctransaction.logCLR(loggableHelper.createAllocatePageLogOperation(pageID, pageHandle
                                .getType()), compensatedLSN);
                    }
                    pageHandle.setLSN(l);
                } catch (TransactionException e) {
                    throw new BufferException("Could not write log for page allocation.", e);
                }
            }
            // New and modified pages are always written on the next flush, even when writeLog is
            // false.
            pageHandle.setModified(true);
            pageHandle.setNew(true);
        } catch (BufferException e) {
            e.printStackTrace();
            // Cleanup on failure: the mapping made for this frame is dropped and, if the latch was
            // taken, a reused frame is cleared, the frame is unlatched and, if fixed here, unfixed,
            // so it returns to the policy before the exception is rethrown.
            synchronized (pageNoToFrame) {
                if (reused && pageNoToFrame.get(pageID) == pageHandle) {
                    pageNoToFrame.remove(pageID);
                }
            }

            if (pageHandle != null && pageHandle.latch.isLatchedExclusive()) {
                if (reused) {
                    pageHandle.clear();
                }
                pageHandle.latch.unlatch();
                if (fixed) {
                    unfix(pageHandle);
                }
            }
            throw e;
        }
        tracer.trace(pageHandle.getPageID().getContainerNo(), pageHandle.getPageNo(), NativeTracer.ALLOCATE);
        return pageHandle;
    }

    /**
     * Allocate a new block in this buffers container.
     * 
     * @param pageHandle
     *            the page handle to initialize.
     * @param pageID
     *            the page ID to store the allocated block into.
     * @throws BufferException
     *             if an error occurrs.
     */
    private void allocateBlock(Frame pageHandle, PageID pageID) throws BufferException {
        try {
            int requestedBlockNo = -1;
            if (pageID != null) {
                requestedBlockNo = pageID.getBlockNo();
            }
            // -1 lets the block space pick any free block; any other value asks for that exact
            // block number.
            int blockNo = blockSpace.allocate(requestedBlockNo);
            pageHandle.init(new PageID(this.getContainerNo(), blockNo));
            // The returned block may differ from the requested one. In that case the allocation
            // fails instead of mapping pageID to a frame that holds another page.
            if (pageID != null && !pageHandle.getPageID().equals(pageID)) {
                logger.error(String.format("Allocation of page %s failed, because initialized page has the ID %s.",
                        pageID, pageHandle.getPageID()));
                throw new BufferException("Error allocating page %s: Allocated page has ID %s.", pageID, pageHandle
                        .getPageID());
            }

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Allocated block %s for page %s in frame %s.",
                        Integer.valueOf(pageHandle.getPageID().getBlockNo()), pageHandle.getPageID(), pageHandle
                                .getPageID()));
            }
        } catch (StoreException e) {
            throw new BufferException(e, "Allocating block failed");
        }
    }

    /**
     * Chooses a victim frame from the replacement policy.
     * 
     * @return a new pageHandle.
     */
    private Frame allocatePageHandle() throws BufferException {
        // A null victim means the policy could not free a frame; this is reported as a
        // BufferException rather than a NullPointerException later.
        Frame frame = policy.getVictim();
        if (frame == null) {
            throw new BufferException("No free buffer position avaliable.");
        }
        // The policy may still return a fixed frame. This only logs a warning and returns it
        // anyway.
        if (!ignoreFix && frame.isFixed()) {
            logger.warn("get fixed frame as victim");
        }

        return frame;
    }

    @Override
    public synchronized void deletePage(XTCtransaction ctransaction, PageHandle pageHandle, boolean writeLog,
            long compensatedLSN) throws BufferException {
        // TODO: Check whether the given page was retrieved from this buffer.

        tracer.trace(pageHandle.getPageID().getContainerNo(), pageHandle.getPageID().getBlockNo(), NativeTracer.RELEASE);
        
        PageID pageID = pageHandle.getPageID();

        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Deleting page %s.", pageID));
        }

        pageHandle.getLSN();

        // remove page from frame info
        pageNoToFrame.remove(pageID);

        // release block
        int blockNo = pageID.getBlockNo();
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Releasing block %s for deleted page %s in frame %s.", Integer
                        .valueOf(blockNo), pageID, Integer.valueOf(pageHandle
                        .getID())));
            }
            blockSpace.release(blockNo);
        } catch (StoreException e) {
            throw new BufferException(e, "Releasing deleted page %s (block %s) failed.", pageID, blockNo);
        }

        if (writeLog) {
            try {

                long l = -1;
                if (compensatedLSN == -1) {
                    l = ctransaction.logUpdate(loggableHelper.createDeallocatePageLogOperation(pageID, pageHandle
                            .getType()));
                } else {
                    l = ctransaction.logCLR(loggableHelper.createDeallocatePageLogOperation(pageID, pageHandle
                            .getType()), compensatedLSN);
                }
                pageHandle.setLSN(l);
            } catch (TransactionException e) {
                throw new BufferException("Could not write log for page deallocation.", e);
            }
        }
        // The frame is marked clean and deleted, so flush skips it and a later victim selection
        // does not remove a mapping it no longer owns.
        pageHandle.setModified(false);
        pageHandle.setNew(false);
        pageHandle.setDeleted(true);
    }

    @Override
    public synchronized PageHandle fixPage(XTCtransaction ctransaction, PageID pageID) throws BufferException {
        tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(), NativeTracer.FIX);
        Frame frame = this.pageNoToFrame.get(pageID);

        // Hit path: the mapped frame only gets its fix count raised; no I/O happens.
        if (frame != null) {
            if (frame.isDeleted()) {
                logger.error("got deleted page from mapping: " + pageID);
                throw new BufferException("Loading page %s failed.", pageID);
            }
            /* Increase FIX count. */
            fix(frame);
            mxi.hitCnt++;

        } else {
            // page does not yet exist within buffer

            /* Choose new (victim) frame. */
            frame = allocatePageHandle();
            PageID frameID = frame.getPageID();
            if (frame.isDeleted()) {
                logger.debug("selected deleted pageHandle as victim: "
                        + (frame.getPageID() == null ? "null" : frame.getPageID()));
            }

            frame.latch.latchExclusive();

            // Any victim that held a page is passed to flush; flush writes only when the frame is
            // modified.
            if (frameID != null) {
                /* Flush victim's data to store. */
                try {
                    flush(frame);
                } catch (BufferException e) {
                    frame.latch.unlatch();
                    throw e;
                }
            }

            // The victim's old ID is unmapped before loading; a deleted victim is already gone
            // from the map.
            if (frameID != null && !frame.isDeleted()) {
                /* Unregister frame's page ID. */
                pageNoToFrame.remove(frameID);
            }
            try {
                loadBlock(frame, pageID);

                frame.latch.unlatch();
                fix(frame);
            } catch (BufferException e) {
                // On a load failure the frame is cleared and unlatched, and the page is never
                // mapped, so a later fixPage retries the read.
                frame.clear();
                frame.latch.unlatch();
                if (frame.isFixed()) {
                    /* Decrease FIX count. */
                    frame.unfix();
                }
                throw e;
            }
            // register page at new frame
            pageNoToFrame.put(pageID, frame);
            mxi.faultCnt++;
        }

        return frame;
    }

    /**
     * Loads a block for a pageID into a page handle.
     * 
     * @param frame
     *            the page handle to load the block into.
     * @param pageID
     *            the ID of the page to load.
     * @return true, if loaded.
     * @throws BufferException
     *             if loading fails.
     */
    private boolean loadBlock(Frame frame, PageID pageID) throws BufferException {
        int blockNo = pageID.getBlockNo();
        try {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Loading block %s for page %s in frame %s.", blockNo, pageID, frame.getID()));
            }
            blockSpace.read(blockNo, frame.getPage());
            // Flags from the frame's previous page are reset before init, so the loaded page does
            // not inherit the modified, new or deleted state of the victim.
            frame.resetFlags();
            frame.init(pageID); // necessary to enable access to page
            // The ID read from the block must match the requested one; a mismatch means the block
            // holds another page.
            if (!frame.getPageID().equals(pageID)) {
                logger.error(String.format("Load of page %s failed, because initialized page has the ID %s.", pageID,
                        frame.getPageID()));
                throw new BufferException("Error loading page %s: Loaded page has ID %s.", pageID, frame
                        .getPageID());
            }
            policy.pageFetched(frame);
        } catch (Throwable e) {
            if (logger.isDebugEnabled()) {
                logger.error(e);
            }
            throw new BufferException(e, "Loading block %s (pageID %s) failed.", blockNo, pageID);
        }
        return true;
    }

    @Override
    public synchronized void flushAssigned(XTCtransaction ctransaction) throws BufferException {
        Frame frame = null;
        try {
            for (Frame f : policy.getFrames()) {
                if (f.isAssignedTo(ctransaction)) {
                    f.latch.latchShared();
                    frame = f;
                    flush(frame);
                    frame = null;
                    f.latch.unlatch();
                }
            }
        } finally {
            // frame is set only while its shared latch is held here, i.e. when flush failed.
            if (frame != null) {
                frame.latch.unlatch();
            }
        }
    }

    @Override
    public synchronized void flush() throws BufferException {
        Frame frame = null;
        try {
            for (Frame f : policy.getFrames()) {
                f.latch.latchShared();
                frame = f;
                flush(frame);
                frame = null;
                f.latch.unlatch();
            }
        } finally {
            if (frame != null) {
                frame.latch.unlatch();
            }
        }
    }

    @Override
    public void flush(PageHandle pageHandle) throws BufferException {
        Frame frame = (Frame) pageHandle;
        synchronized (this) {
            try {
                PageID pageID = frame.getPageID();
                if (frame.isModified()) {
                    int blockNo = pageID.getBlockNo();
                    if (logger.isTraceEnabled()) {
                        logger.trace(String.format("Flushing block %s for page %s in frame %s.", blockNo, pageID, frame
                                .getID()));
                    }

                    // The log is forced up to the page LSN before the page is written, so no page
                    // reaches the store ahead of its log records.
                    log.flush(frame.getLSN());
                    blockSpace.write(frame.getPageNo(), frame.getPage());
                    frame.setModified(false);
                    frame.setNew(false);
                    frame.setAssignedTo(null);
                    policy.pageFlushed(frame);
                }
            } catch (StoreException e) {
                System.out.println(PageID.fromBytes(pageHandle.page));
                
                throw new BufferException(e, "Flushing page handle %s failed", frame);
            } catch (LogException e) {
                throw new BufferException(e, "Flushing log failed.");
            }
        }
    }

    @Override
    public void clear() throws BufferException {
        // TODO: handle open transactions

        logger.warn("Warning: buffer clear is not concurrency proof yet.");
        flush();
        // The map lock is separate from the buffer monitor held by the synchronized methods, so it
        // does not exclude them.
        synchronized (pageNoToFrame) {
            pageNoToFrame.clear();
            for (Frame frame : policy.getFrames()) {
                frame.init(null);
            }
        }
    }

    @Override
    public synchronized void unfixPage(PageHandle pageHandle) throws BufferException {
        tracer.trace(pageHandle.getPageID().getContainerNo(), pageHandle.getPageID().getBlockNo(), NativeTracer.UNFIX);
        if (DEBUG) {
            checkPageHandleValid(pageHandle);
            checkPageHandleFixed((Frame) pageHandle);
        }

        /* Decrease FIX count and inform replacement policy. */
        unfix((Frame) pageHandle);
    }

    /**
     * Unfix a page and update the policy.
     * 
     * @param frame
     *            the frame to unfix.
     * @throws BufferException
     *             if an error occurrs.
     */
    private void unfix(Frame frame) throws BufferException {
        policy.unfix(frame);
        mxi.unfixCnt++;
    }

    /**
     * Fix a page and update the policy.
     * 
     * @param frame
     *            the frame to fix.
     * @throws BufferException
     *             if an error occurrs.
     */
    private void fix(Frame frame) throws BufferException {

        mxi.fixCnt++;
        policy.fix(frame);
    }

    /**
     * @see Buffer.checkMinRedoLSN
     */
    @Override
    public long checkMinRedoLSN() {

        // Returns the smallest redo LSN over all frames; Collections.min throws
        // NoSuchElementException when the policy has no frames.
        return Collections.min(policy.getFrames(), new Comparator<Frame>() {

            /**
             * Compares two frame.
             * 
             * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or
             *         greater than the second.
             */
            @Override
            public int compare(Frame f1, Frame f2) {
                if (f1.getRedoLSN() < f2.getRedoLSN()) {
                    return -1;
                } else if (f1.getRedoLSN() > f2.getRedoLSN()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }).getRedoLSN();
    }

    @Override
    public int getFixCount() {
        // Net fixes since the last reset; resetCounters sets this to 0 even while pages are still
        // fixed.
        return (int) (this.mxi.fixCnt - this.mxi.unfixCnt);
    }

    /**
     * Checks whether the handle is valid for this buffer. Only called when DEBUG is true.
     * 
     * @param handle
     *            the handle to check.
     * @throws BufferException
     *             if the handle is not valid.
     */
    @SuppressWarnings("unused")
    private void checkPageHandleValid(PageHandle handle) throws BufferException {
        if (handle.getID() < 0 || handle.getID() > this.bufferSize - 1) {
            throw new BufferException("Page handle %s is out auf range [0, %s]", handle, this.bufferSize - 1);
        }
    }

    /**
     * Checks whether the handle is fixed. Only called when DEBUG is true.
     * 
     * @param handle
     *            the handle to check.
     * @throws BufferException
     *             if the handle is not fixed.
     */
    @SuppressWarnings("unused")
    private void checkPageHandleFixed(Frame handle) throws BufferException {
        if (!handle.isFixed()) {
            throw new BufferException("Page handle %s is not fixed", handle);
        }

    }

    @Override
    public int getBufferHitCount() {
        return (int) this.mxi.hitCnt;
    }

    @Override
    public synchronized int getBufferFaultCount() {
        return (int) this.mxi.faultCnt;
    }

    @Override
    public synchronized void resetCounters() {
        this.mxi.reset();
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int getContainerNo() {
        return blockSpace.getId();
    }

    @Override
    public void printStatus(PrintStream out) {
        try {
            synchronized (pageNoToFrame) {
                HashSet<PageID> insertedPages = new HashSet<PageID>();
                out.format("Status of buffer : %s", getContainerNo() );
                out.println();
                for (PageID pageNo : pageNoToFrame.keySet()) {
                    Frame pageHandle = pageNoToFrame.get(pageNo);
                    // Each page is fixed while it is printed and unfixed afterwards, so the net
                    // fix count is unchanged when the loop ends.
                    fix(pageHandle);
                    // Two map entries that point to one frame break the one-frame-per-page rule
                    // and abort the listing.
                    if (insertedPages.contains(pageHandle.getPageID())) {
                        throw new RuntimeException();
                    }
                    insertedPages.add(pageHandle.getPageID());
                    out.format("%s TYPE=%s FIXCOUNT=%s LSN=%s NEW=%s MODIFIED=%s DELETED=%s", pageHandle,
                            pageHandle.getType(), pageHandle.fixCnt, pageHandle.getLSN(), pageHandle.isNew(),
                            pageHandle.isModified(), pageHandle.isDeleted());
                    out.println();
                    unfix(pageHandle);
                }
            }
        } catch (BufferException e) {
            out.print("\n Error printing status: " + e.getMessage());
        }
    }

    @Override
    public void shutdown(boolean force) throws BufferException {
    	tracer.flush();
        // Frames are flushed before the fix check, so dirty pages are written even when the close
        // is then refused.
        flush();
        synchronized (this) {
            // Uses the counters, so after resetCounters pages that are still fixed can go
            // unnoticed here.
            if (this.mxi.fixCnt - this.mxi.unfixCnt > 0) {
                if (force) {
                    logger.warn(String.format(
                            "Clolsing container '%s' "+
                            "because some pages are still fixed in the buffer.", blockSpace.getId())); 
                } else {
                    throw new BufferException(String.format(
                            "Cannot close container '%s' "+
                            "because some pages are still fixed in the buffer.", blockSpace.getId()));
                }
            }
            try {
                blockSpace.close();
            } catch (StoreException e) {
                throw new BufferException(e, "Error while closing container file.");
            }
        }
    }
    
    @Override
    public int getPageSize() {
        return this.pageSize;
    }
    
    private class BufferMXImpl implements BufferMXBean, UniqueObject {

        /** hit count */
        private long hitCnt = 0;

        /** fault count */
        private long faultCnt = 0;

        /** fix count */
        private long fixCnt = 0;

        /** unfix count */
        private long unfixCnt = 0;

        public void reset() {
            this.hitCnt = 0;
            this.faultCnt = 0;
            this.fixCnt = 0;
            this.unfixCnt = 0;
        }

        @Override
        public long getFaultCnt() {
            return faultCnt;
        }

        @Override
        public long getHitCnt() {
            return hitCnt;
        }

        @Override
        public String getUniqueName() {
            return getContainerNo() + "";
        }

        @Override
        public long getUnfixCnt() {
            return unfixCnt;
        }

        @Override
        public long getFixCnt() {
            return fixCnt;
        }

        @Override
        public int getMBufferSize() {
            return getBufferSize();
        }

        @Override
        public int getMPageSize() {
            return getPageSize();
        }

        @Override
        public int getMContainerNo() {
            return getContainerNo();
        }

        @Override
        public long getFreePageCount() {
            // Counts only unmapped frames; frames that still hold deleted pages also count as
            // free.
            return getBufferSize() - pageNoToFrame.size();
        }

        @Override
        public long getTotalPageCount() {
            return getBufferSize();
        }

        @Override
        public long getUsedPageCount() {
            return pageNoToFrame.size();
        }

        @Override
        public long getAccessCount() {
            return hitCnt+faultCnt;
        }
    }

}
