package xtc.server.taSvc;

import xtc.server.taSvc.locking.LockControlBlock;
import xtc.server.taSvc.log.LogOperation;

// ==========================================================================
/**
 * The interface to the transaction object.
 */
// ==========================================================================
public interface XTCtransaction
{

  /** The transaction's isolation level UNCOMMITED. */
  @Deprecated
  public final static int ISOLATIONLEVEL_UNCOMMITTED = 1;

  /** The transaction's isolation level COMMITTED. */
  @Deprecated
  public final static int ISOLATIONLEVEL_COMMITTED = 2;

  /** The transaction's isolation level REPEATABLE. */
  @Deprecated
  public final static int ISOLATIONLEVEL_REPEATABLE = 3;

  /** The transaction's isolation level SERIALIZABLE. */
  @Deprecated
  public final static int ISOLATIONLEVEL_SERIALIZABLE = 4;

  /** The transaction's isolation level NONE. */
  @Deprecated
  public final static int ISOLATIONLEVEL_NONE = 0;

  /** The maximum lock depth. */
  @Deprecated
  public final static int LOCKDEPTH_MAX = 20;

  /** The transaction type READONLY. */
  @Deprecated
  public final static int TRANSACTIONTYPE_READONLY = 1;

  /** The transaction type READWRITE. */
  @Deprecated
  public final static int TRANSACTIONTYPE_READWRITE = 2;

  /** Get the transaction's identifier. */
  public TxID getID();

  /** Get the transaction's isolation level. */
  public IsolationLevel getIsolationLevel();

  /** Get the flag indicating whether this is a read only transaction. */
  public boolean isReadOnly();

  /** Set the lock depth for this transaction. */
  public void setLockDepth(int depth);

  /** Get the lock depth for this transaction. */
  public int getLockDepth();

  /** Get the transaction ID string representation. */
  public String toShortString();

  public String toString();

  /** Get this transaction's lock scheme. */
  public int getLockingScheme();

  /** Get the lsn of the first log record of the transaction. */
  public long checkPrevLSN();

  /** Get the transaction's current state. */
  public TransactionState getState();

  /**
   * Get the lock control block associated with this transaction.
   * @return The lock control block or <code>null</code>.
   */
  public LockControlBlock getLockCB();

  /**
   * Roll back the transaction, starting at the operation identified by its lsn.
   *
   * @param lsn The lsn of the first operation not to undo.
   */
  public void undo(long lsn) throws TransactionException;

  /** Rollback the transaction. */
  public void rollback() throws TransactionException;

  /**
   * Abort the transaction. This is a special case of rollback.
   */
  public void abort();

  /** Commit the transaction. */
  public void commit() throws TransactionException;

  /**
   * Log the specified update operation.
   *
   * @param operation The update operation.
   * @return The lsn of the log record.
   * @exception TransactionException Thrown if this transaction has not
   *   successfully joined.
   */
  public long logUpdate(LogOperation operation) throws TransactionException;

  /** Log a dummy CLR to skip the operation database's lsn points to. */
  public long logDummyCLR(long nextLSN) throws TransactionException;
  
  /**
   * Log the specified CLR.
   *
   * @param operation The clr operation.
   * @param nextLSN The lsn of the log record to undo next.
   * @return The lsn of the log record.
   * @exception TransactionException Thrown if this transaction has not
   *   successfully joined.
   */
  public long logCLR(LogOperation operation, long nextLSN) throws TransactionException;

  /** Add the specified transaction resource manager hook. */
  public void addHook(ResourceManagerHook hook);

  /**
   * Per logUpdate and logCLR, logging throws TransactionException unless this transaction has
   * successfully joined.
   */
  public void leave() throws TransactionException;

  public void join() throws TransactionException;

  public void addFlushHook(int englosure);

  public void enableAI();

  public void disableAI();

  public boolean isAI();
}
