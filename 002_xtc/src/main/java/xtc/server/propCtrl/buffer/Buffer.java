package xtc.server.propCtrl.buffer;

import java.io.PrintStream;

import xtc.server.taSvc.XTCtransaction;

/**
 * A buffer holding a fixed number of pages of one container.
 */
public interface Buffer {

	/**
	 * Allocates a new page anywhere in the container; same as
	 * <code>allocatePage(ta, null, true, -1)</code>.
	 */
	public PageHandle allocatePage(XTCtransaction ta) throws BufferException;

	/**
	 * Allocates a page. The returned page is fixed and latched exclusively;
	 * the caller unlatches and unfixes it.
	 * 
	 * @param id
	 *            the page to allocate, or <code>null</code> for any free page
	 * @param writeLog
	 *            whether the allocation is logged
	 * @param clrLSN
	 *            -1 for a normal update, else the undoNextLSN of a CLR
	 */
	public PageHandle allocatePage(XTCtransaction ta, PageID id,
			boolean writeLog, long clrLSN) throws BufferException;

	/**
	 * Deletes a page which the caller has fixed and latched exclusively. The
	 * page is neither unlatched nor unfixed.
	 */
	public void deletePage(XTCtransaction ta, PageHandle handle,
			boolean writeLog, long clrLSN) throws BufferException;

	/**
	 * Fixes a page (not latched), loading it on a miss.
	 */
	public PageHandle fixPage(XTCtransaction ta, PageID id)
			throws BufferException;

	/**
	 * Each fixPage or allocatePage needs exactly one unfixPage; a latched page is unlatched before
	 * it is unfixed.
	 */
	public void unfixPage(PageHandle handle) throws BufferException;

	/** Writes every modified page. */
	public void flush() throws BufferException;

	/** Writes the page if it is modified. */
	public void flush(PageHandle handle) throws BufferException;

	/** Writes the pages assigned to the transaction. */
	public void flushAssigned(XTCtransaction ta) throws BufferException;

	/** Flushes and empties the buffer. */
	public void clear() throws BufferException;

	/**
	 * Flushes and closes the container.
	 * 
	 * @param force
	 *            if set, pages still fixed only give a warning
	 */
	public void shutdown(boolean force) throws BufferException;

	/**
	 * @return the minimal redo LSN of all pages, Long.MAX_VALUE if none
	 */
	public long checkMinRedoLSN();

	/**
	 * resetCounters clears the counters. The fault count rises when a fix has to load the page.
	 */
	public int getFixCount();

	public int getBufferHitCount();

	public int getBufferFaultCount();

	public void resetCounters();

	public int getBufferSize();

	public int getPageSize();

	/**
	 * A buffer serves exactly one container.
	 */
	public int getContainerNo();

	public void printStatus(PrintStream out);
}
