package xtc.server.propCtrl.buffer;

import xtc.server.taSvc.XTCtransaction;

/**
 * Base class for data in a buffer.
 */
public abstract class Cachable
{
	/**
	 * An ID of -1 marks an object created without an ID.
	 */
	private final int ID;
	private boolean isNew;
	private boolean deleted;
	private boolean modified;
	/**
	 * Long.MAX_VALUE means "no redo LSN yet"; setLSN sets it only while this value is present.
	 */
	private volatile long redoLSN;
	private volatile XTCtransaction assignedTo;
	
	public Cachable(int id) {
		redoLSN = Long.MAX_VALUE;
		ID = id;
	}
	
	public Cachable() {
		redoLSN = Long.MAX_VALUE;
		ID = -1;
	}
	
	public int getID() {
		return ID;
	}
	
	public XTCtransaction getAssignedTo() {
		return assignedTo;
	}
	
	public void setAssignedTo(XTCtransaction assignedTo) {
		this.assignedTo = assignedTo;
	}
	
	public boolean isAssignedTo(XTCtransaction transaction)
	{
		// Reads the volatile field once, so the null check and the equals call see the same
		// transaction.
		final XTCtransaction cachableAssignedTo = this.assignedTo;
		return cachableAssignedTo != null && cachableAssignedTo.equals(transaction);
	}
	
	/**
	 * Resets all flags, such as the <code>NEW</code>, <code>DELETED</code> and <code>MODIFIED</code> flag.
	 */
	public synchronized void resetFlags()
	{
		setNew(false);
		setModified(false);
		setDeleted(false);
	}
	
	public synchronized boolean isNew()
	{
		return isNew;
	}

	public synchronized void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public synchronized boolean isDeleted()
	{
		return deleted;
	}

	public synchronized void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	public synchronized boolean isModified()
	{
		return modified;
	}

	/**
	 * Clearing the flag also resets redoLSN to Long.MAX_VALUE, so the next setLSN call after the
	 * page becomes dirty again records a fresh redo LSN.
	 */
	public synchronized void setModified(boolean modified)
	{
		// A deleted page must first have its flags reset before it may be marked modified again.
		if (modified && this.deleted) {
			throw new RuntimeException("Cannot modify deleted page.");
		}
		
		this.modified = modified;
		if (!modified) {
			this.redoLSN = Long.MAX_VALUE;
		}
	}

	public void setRedoLSN(long redoLSN)
	{
		this.redoLSN = redoLSN;
	}
	
	public long getRedoLSN() {
		return redoLSN;
	}
}
