/*
 * Records one transaction's state, locks and log records, and drives its commit and rollback. Each
 * record it appends carries the previous lastLSN, forming a backward chain. undoTo walks that
 * chain, taking records from memory or, for recovered transactions, from the log through the
 * manager. Commit and rollback both force buffer pages before writing their final record and then
 * call end, which releases locks and unregisters from the manager. Most state changes are
 * synchronized on the instance.
 */
package xtc.server.taSvc.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xtc.driver.XTCconnectionID;
import xtc.server.XTCexception;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.ResourceManagerHook;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.TransactionState;
import xtc.server.taSvc.TxID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockControlBlock;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.LogOperation;

/**
 * A transaction of the {@link TaMgrImpl}. It keeps the log records it wrote, so a rollback undoes
 * them without reading the log back.
 */
public class TX implements XTCtransaction {

  private final TaMgrImpl mgr;

  private final TxID id;

  private final IsolationLevel isolationLevel;

  private final boolean readOnly;

  private final XTCconnectionID connection;

  /**
   * Locks held by this transaction. All of them are released in end.
   */
  private final LockControlBlock lockCB = new LockControlBlock();

  /**
   * Told to prepare on commit and to abort on rollback, in the order they were added.
   */
  private final List<ResourceManagerHook> hooks = new ArrayList<ResourceManagerHook>();

  /**
   * Container numbers whose assigned pages are flushed at commit. Duplicates are ignored and
   * insertion order is kept.
   */
  private final Set<Integer> flushHooks = new LinkedHashSet<Integer>();

  /** The records this transaction wrote, by lsn. */
  private final Map<Long, Log.Record> records = new HashMap<Long, Log.Record>();

  private volatile TransactionState state = TransactionState.RUNNING;

  /**
   * Starts at the interface's maximum; beginWork in the manager may lower it.
   */
  private volatile int lockDepth = LOCKDEPTH_MAX;

  private volatile boolean joined;

  private volatile boolean ai;

  /**
   * Both are -1 until the first append. lastLSN > 0 is the test for whether anything was logged.
   */
  private long firstLSN = -1;

  private long lastLSN = -1;

  public TX(TaMgrImpl mgr, TxID id, IsolationLevel isolationLevel, boolean readOnly,
            XTCconnectionID connection) {
    this.mgr = mgr;
    this.id = id;
    this.isolationLevel = isolationLevel;
    this.readOnly = readOnly;
    this.connection = connection;
  }

  /** Continue a transaction found in the log during recovery, whose last record is lastLSN. */
  synchronized void recovered(long lastLSN) {
    // Only the tail is set and records stays empty, so a later undo reads every record from the
    // log.
    this.lastLSN = lastLSN;
  }

  public TxID getID() {
    return id;
  }

  public IsolationLevel getIsolationLevel() {
    return isolationLevel;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setLockDepth(int depth) {
    this.lockDepth = depth;
  }

  public int getLockDepth() {
    return lockDepth;
  }

  public String toShortString() {
    return "TX[" + id + "]";
  }

  @Override
  public String toString() {
    return "TX[" + id + ", " + isolationLevel + ", " + state + (readOnly ? ", read only" : "")
      + (connection != null ? ", " + connection : "") + "]";
  }

  public int getLockingScheme() {
    return 0;
  }

  public synchronized long checkPrevLSN() {
    // Returns the lsn of the first record this transaction wrote, or -1 if it wrote none.
    return firstLSN;
  }

  public TransactionState getState() {
    return state;
  }

  public LockControlBlock getLockCB() {
    return lockCB;
  }

  public synchronized void undo(long lsn) throws TransactionException {
    checkActive();
    undoTo(lsn);
  }

  /** Undo the records of this transaction with an lsn above the given one, last first. */
  private void undoTo(long stopLSN) throws TransactionException {
    // The walk starts from the tail captured here and follows the links in each record.
    long lsn = lastLSN;
    // A stop lsn of -1 undoes everything; the walk also ends at the first record, whose back link
    // is -1.
    while (lsn > 0 && lsn > stopLSN) {
      Log.Record record = records.get(lsn);
      if (record == null) {
        record = mgr.readRecord(lsn);
      }
      switch (record.kind) {
      case UPDATE:
        // After undoing, the walk moves back one record along the prevLSN chain.
        record.op.undo(this, record.prevLSN);
        lsn = record.prevLSN;
        break;
      case CLR:
      case DUMMY_CLR:
        // A compensation record jumps over work already undone. For example, with updates at 10
        // and 20 and a CLR at 30 pointing to 10, the walk goes 30, then 10, then stops at 10's
        // back link.
        lsn = record.undoNextLSN;
        break;
      default:
        throw new TransactionException("%s: unexpected log record %s during undo.",
            toShortString(), record);
      }
    }
  }

  public synchronized void rollback() throws TransactionException {
    // A second rollback, or one after commit, returns quietly.
    if (!state.isActive()) {
      return;
    }
    state = TransactionState.ROLLBACK;
    try {
      undoTo(-1);
    } finally {
      // Hooks are aborted even when the undo failed. Each failure is only printed, so every hook
      // is called.
      for (ResourceManagerHook hook : hooks) {
        try {
          hook.abort(this);
        } catch (XTCexception e) {
          System.err.println(String.format("%s: abort of %s failed: %s", toShortString(), hook,
              e.getMessage()));
        }
      }
      try {
        if (lastLSN > 0) {
          // the undo is not redone at recovery either, so its pages are forced before the end record
          mgr.forcePages();
          // No END record is written when nothing was logged; end runs either way.
          append(new Log.Record(Log.Kind.END, id, lastLSN, -1, null));
        }
      } catch (BufferException e) {
        throw new TransactionException(e, "%s: writing the undone pages failed.", toShortString());
      } finally {
        end(TransactionState.ROLLEDBACK);
      }
    }
  }

  public void abort() {
    synchronized (this) {
      if (!state.isActive()) {
        return;
      }
      state = TransactionState.ABORTED;
    }
    try {
      rollback();
    } catch (TransactionException e) {
      System.err.println(String.format("%s: rollback after abort failed: %s", toShortString(),
          e.getMessage()));
      e.printStackTrace();
    }
  }

  public synchronized void commit() throws TransactionException {
    // Only a running transaction commits. After a rollback or abort this throws.
    if (state != TransactionState.RUNNING) {
      throw new TransactionException("%s cannot commit in state %s.", toShortString(), state);
    }
    try {
      for (ResourceManagerHook hook : hooks) {
        hook.prepare(this);
      }
      for (Integer containerNo : flushHooks) {
        // Containers registered through addFlushHook have the pages assigned to this transaction
        // flushed before the global page force.
        mgr.getBufferManager().getBufferForContainer(containerNo).flushAssigned(this);
      }
      if (lastLSN > 0) {
        mgr.forcePages();
        // The commit record is flushed to the log before end releases the locks, so the commit is
        // durable once they are free.
        long commitLSN = append(new Log.Record(Log.Kind.COMMIT, id, lastLSN, -1, null));
        mgr.getLog().flush(commitLSN);
      }
    } catch (XTCexception e) {
      // A failing hook, flush or log write rolls the transaction back before the error is
      // rethrown.
      rollbackAfterFailedCommit(e);
      throw new TransactionException(e, "%s: commit failed, rolled back.", toShortString());
    } catch (BufferException e) {
      rollbackAfterFailedCommit(e);
      throw new TransactionException(e, "%s: commit failed, rolled back.", toShortString());
    } catch (LogException e) {
      rollbackAfterFailedCommit(e);
      throw new TransactionException(e, "%s: commit failed, rolled back.", toShortString());
    }
    end(TransactionState.COMMITTED);
  }

  /**
   * A rollback failure here is only printed, so the commit's original error is the one thrown.
   */
  private void rollbackAfterFailedCommit(Throwable cause) {
    try {
      rollback();
    } catch (TransactionException e) {
      System.err.println(String.format("%s: rollback after failed commit (%s) failed: %s",
          toShortString(), cause.getMessage(), e.getMessage()));
    }
  }

  /** Enter the final state, release all locks and leave the manager. */
  private void end(TransactionState finalState) {
    state = finalState;
    // Dropping the records frees memory; nothing can be undone after the final state.
    records.clear();
    lockCB.releaseAll(this);
    mgr.unregister(this);
  }

  private void checkActive() throws TransactionException {
    if (!state.isActive()) {
      throw new TransactionException("%s is not active (%s).", toShortString(), state);
    }
  }

  private long append(Log.Record record) throws LogException {
    long lsn = mgr.getLog().append(record);
    // The first appended lsn is kept once; the tail moves with every append.
    if (firstLSN < 0) {
      firstLSN = lsn;
    }
    lastLSN = lsn;
    return lsn;
  }

  public synchronized long logUpdate(LogOperation operation) throws TransactionException {
    checkActive();
    Log.Record record = new Log.Record(Log.Kind.UPDATE, id, lastLSN, -1, operation);
    long lsn = append(record);
    // Kept in memory so rollback can undo without reading the log.
    records.put(lsn, record);
    return lsn;
  }

  public synchronized long logDummyCLR(long nextLSN) throws TransactionException {
    checkActive();
    Log.Record record = new Log.Record(Log.Kind.DUMMY_CLR, id, lastLSN, nextLSN, null);
    long lsn = append(record);
    records.put(lsn, record);
    return lsn;
  }

  public synchronized long logCLR(LogOperation operation, long nextLSN)
    throws TransactionException {
    checkActive();
    Log.Record record = new Log.Record(Log.Kind.CLR, id, lastLSN, nextLSN, operation);
    long lsn = append(record);
    records.put(lsn, record);
    return lsn;
  }

  public synchronized void addHook(ResourceManagerHook hook) {
    hooks.add(hook);
  }

  public void leave() throws TransactionException {
    joined = false;
  }

  public void join() throws TransactionException {
    joined = true;
  }

  public synchronized void addFlushHook(int enclosure) {
    flushHooks.add(enclosure);
  }

  public void enableAI() {
    ai = true;
  }

  public void disableAI() {
    ai = false;
  }

  public boolean isAI() {
    return ai;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hash use only the transaction id.
    return (obj instanceof TX) && ((TX) obj).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
