package xtc.server.propCtrl.buffer.impl;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.log.PageLogOperationHelper;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.store.BlockSpace;
import xtc.server.store.StoreException;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;

public class BufferAdapter extends BufferPool implements Buffer {

	private Log log;
	protected PageLogOperationHelper loggableHelper;
	
	public BufferAdapter(BlockSpace blockSpace, Policy policy, int poolsize, Log log, BufferManager bufMgr)
		throws BufferException {
		super(blockSpace, policy, poolsize);
		// The pool is opened before pages are assigned, so every frame owns a page-sized byte
		// array from the start.
		super.open();
		
		this.log = log;
		this.loggableHelper = new PageLogOperationHelper(bufMgr);

		/* Assign a page to all frames */
		for (Frame f : policy.getFrames()) {
			f.setPage(new byte[this.pageSize]);
		}
	}

	public BufferAdapter(BlockSpace blockSpace, int poolsize, Log log, BufferManager bufferManager)
		throws BufferException {
		super(blockSpace, poolsize);
		super.open();

		this.log = log;
		this.loggableHelper = new PageLogOperationHelper(bufferManager);
		
		/* Assign a page to all frames */
		for (Frame f : policy.getFrames()) {
			f.setPage(new byte[this.pageSize]);
		}
	}

	@Override
	public PageHandle allocatePage(final XTCtransaction ta)	throws BufferException {
		// Shorthand: any free block, logged as a normal update (-1 means no undo-next LSN).
		return this.allocatePage(ta, null, true, -1);
	}

	@Override
	public PageHandle allocatePage(
			final XTCtransaction ta, PageID pageID, boolean log, long undoNextLSN
	) throws BufferException {
		/* Before any loggable, allocate a free page */
		PageHandle victim = super.allocate((pageID == null ? -1: pageID.getBlockNo()));
		
		// The page LSN is set only when logging is requested; otherwise it keeps whatever the
		// frame held.
		if(log) {
			/* Extract the PageID to work with */
			if(pageID == null) {
				pageID = victim.getPageID();
			}
			
			try {
				long lsn = -1;
				if (undoNextLSN == -1) {
					// A normal allocation is logged as an update; with an undo-next LSN it is
					// logged as a compensation record instead, so rollback continues from that
					// LSN.
					lsn = ta.logUpdate(this.loggableHelper.createAllocatePageLogOperation(pageID, victim.getType()));
				} else {
					lsn = ta.logCLR(loggableHelper.createAllocatePageLogOperation(pageID, victim.getType()), undoNextLSN);
				}
				victim.setLSN(lsn);
			} catch (TransactionException e) {
				throw new BufferException("Could not write log for page allocation.", e);
			}
		}

		/* Latch the page exclusively for the caller */
		victim.latch.latchExclusive();
		
		/* Signalize that the provided pageID will be changed */
		victim.setModified(true);
		
		return victim;
	}

	@Override
	public void deletePage(
			final XTCtransaction ta, final PageHandle victim, final boolean log, long undoNextLSN
	) throws BufferException {
		/* Before any loggable, release the deleted page */
		PageID pageID = victim.getPageID();
		
		// Keeps the existing LSN when logging is off.
		long lsn = victim.getLSN();
		// The mapping entry goes first, so a later fix of this block number misses and loads a
		// fresh frame instead of reaching the deleted one.
		this.pageNoToFrame.remove(pageID.getBlockNo());
		
		/* Release the block which was holding the page */
		int blockNr = pageID.getBlockNo();

		try {
			org.apache.log4j.Logger.getLogger(this.getClass()).debug(
					String.format(
							"Releasing block %s for deleted page %s in frame %s.",
							blockNr, pageID, victim.getID()));
			// The block is released before the deallocation is logged; if logging then fails, the
			// block is already free.
			super.blockSpace.release(blockNr);
		} catch (StoreException e) {
			throw new BufferException(e, "Releasing deleted page %s (block %s) failed.", pageID, blockNr);
		}

		if(log) {
			try {
				if (undoNextLSN == -1) {
					lsn = ta.logUpdate(this.loggableHelper.createDeallocatePageLogOperation(pageID, victim.getType()));
				} else {
					lsn = ta.logCLR(this.loggableHelper.createDeallocatePageLogOperation(pageID, victim.getType()), undoNextLSN);
				}
				victim.setLSN(lsn);
			} catch (TransactionException e) {
				throw new BufferException("Could not write log for page deallocation.", e);
			}			
		}

		/* Mark the page as deleted so it is not written back */
		victim.setModified(false);
		// A deleted frame stays out of the mapping; fixPage treats finding one there as an error.
		victim.setDeleted(true);
	}

	@Override
	public synchronized PageHandle fixPage(XTCtransaction ta, PageID pageID)
		throws BufferException {
		/* Fix a page by determining its block number and fetching it from the block space */
		PageHandle fixed = null, tmp = null;
		Frame victim_state = null;
		int blockNr = -1;
		
		/* Search the page in the current buffer */
		tmp = this.pageNoToFrame.get(pageID.getBlockNo());
		if (tmp != null) {
			
			if(tmp.isDeleted()) {
				/* Deleted pages must never be found in the mapping */
				org.apache.log4j.Logger.getLogger(this.getClass()).error(
						"got deleted page from mapping: " + pageID);
				
				throw new BufferException("Loading page %s failed.", pageID);
			}

			/* Page hit */
			fixed = tmp;
			this.policy.fix((Frame) fixed);
			// The counter is updated inside this synchronized method, so concurrent fixes do not
			// lose increments.
			this.mxi.fixCnt++;
		} else {
			// Miss: the victim is fixed once it holds the requested page ID, as the policy may
			// record the fix under the page number (LRUk2).
			victim_state = this.policy.getVictim();

			PageID inMem = victim_state.getPageID();
			
			if (victim_state.isDeleted()) {
				/* Deleted pages should never be chosen as victims */
				org.apache.log4j.Logger.getLogger(this.getClass()).error(
						"selected deleted pageHandle as victim: " +	(inMem == null ? "null" : inMem));
			}

			// Deleted frames were already removed from the mapping in deletePage, so their old
			// block number is not removed again.
			if(inMem != null && !victim_state.isDeleted()) {
				/* Do not remove deleted pages from mapping, they will never be found again */
				this.pageNoToFrame.remove(inMem.getBlockNo());
			}

			/* Latch the page for manual release */
			victim_state.latch.latchExclusive();

			// A frame that never held a page has nothing to write back.
			if(inMem != null) {
				/* Write back the page previously held by this frame */
				try {
					this.flush(victim_state);
				} catch (BufferException bexc) {
					/* The frame still holds its previous page: map it again and release the latch */
					if (!victim_state.isDeleted()) {
						this.pageNoToFrame.put(inMem.getBlockNo(), victim_state);
					}
					victim_state.latch.unlatch();
					throw bexc;
				}
			}

			/* Load the page from the block space and release the page */
			try {
				victim_state.init(pageID);
				this.policy.fix(victim_state);
				this.fetch(victim_state);

				/* Release the victim for fixing from outside */
				victim_state.latch.unlatch();
			}
			catch (BufferException bexc) {
				/* Fetching a page has gone wrong */
				victim_state.clear();

				/* Release the latch of the page that could not be loaded */
				victim_state.latch.unlatch();

				// On a failed load the frame is cleared and unfixed, so it is neither pinned nor
				// left mapped to the requested page.
				this.unfix(victim_state);

				throw bexc;
			}

			/* Make this page findable among the other fixed pages */
			this.pageNoToFrame.put(pageID.getBlockNo(), victim_state);

			/* Return the provided pageHandle to the callee */
			fixed = victim_state;

			this.mxi.faultCnt++;
		}

		return fixed;
	}

	@Override
	public void unfixPage(PageHandle page) throws BufferException {
		super.unfix((Page) page);
	}

	@Override
	public void clear() throws BufferException {
		// Every frame is written back before the mapping is dropped, so no dirty page is lost when
		// lookups start over.
		super.flush();
		this.pageNoToFrame.clear();
	}

	@Override
	public synchronized void flush() throws BufferException {
		for (Frame f : this.policy.getFrames()) {
			// Only dirty frames are written, so a flush costs one write per changed page.
			if(f.isDirty())
				this.flush(f);
		}
	}

	@Override
	public synchronized void flushAssigned(XTCtransaction ta) throws BufferException {
		for (Frame f : this.policy.getFrames()) {
			if(f.isAssignedTo(ta) && f.isDirty()) {
				this.flush(f);
			}
		}
	}

	@Override
	public void flush(final PageHandle victim) throws BufferException {
		/* Force WAL by enforcing flushing this LSN */
		try {
			// Write-ahead rule: the log must be durable up to this page's LSN before the page
			// image goes to the block space.
			log.flush(victim.getLSN());
		} catch (LogException e) {
			throw new BufferException(e, "Flushing log failed.");
		}

		/* Call super method after WAL has been ensured */
		super.flush((Frame) victim);
	}

	@Override
	public void shutdown(boolean force) throws BufferException {
		super.close();
	}

	@Override
	public long checkMinRedoLSN() {
		/* Smallest redo LSN among all frames */
		Frame minFrame = Collections.min(this.policy.getFrames(), new Comparator<Frame>() {
			@Override
			public int compare(Frame f1, Frame f2) {
				if (f1.getRedoLSN() < f2.getRedoLSN())
					return -1;
				else if (f1.getRedoLSN() > f2.getRedoLSN())
					return 1;
				else
					return 0;
			}
		});

		return minFrame.getRedoLSN();
	}

	@Override
	public int getBufferFaultCount() {
		return (int) this.mxi.getFaultCnt();
	}

	@Override
	public int getBufferHitCount() {
		return (int) this.mxi.getHitCnt();
	}

	@Override
	public int getBufferSize() {
		return this.poolSize;
	}

	@Override
	public int getContainerNo() {
		return this.blockSpace.getId();
	}

	@Override
	public int getFixCount() {
		// Pages currently fixed: fixes minus unfixes, narrowed to int.
		return (int) (this.mxi.getFixCnt() - this.mxi.getUnfixCnt());
	}

	@Override
	public int getPageSize() {
		return this.pageSize;
	}

	@Override
	public void printStatus(PrintStream out) {
		org.apache.log4j.Logger.getLogger(this.getClass()).warn("not implemented yet");
	}

	@Override
	public void resetCounters() {
		this.mxi.reset();
	}
}
