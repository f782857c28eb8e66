package xtc.server.taSvc;

import java.util.Collection;

import xtc.driver.XTCconnectionID;
import xtc.server.XTCexception;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.impl.TX;
import xtc.server.taSvc.log.Log;

/**
 * The transaction manager interface.
 */
public interface XTCtaMgr {

  /** The name of the system property defining the PathLockVersion. */
  public static final String PATH_LOCK_VERSION =
    "xtc.server.taSvc.taMgr.pathLockVersion";

  /** The name of the system property defining the maximum number of transactions. */
  public static final String MAX_TRANSACTIONS =
    "xtc.server.taSvc.taMgr.maxTransactions";

  /** The name of the system property defining the maximum number of locks. */
  public static final String MAX_LOCKS =
    "xtc.server.taSvc.taMgr.maxLocks";

  /** The name of the system property defining maximum transaction runtime. */
  public static final String MAX_TRANSACTION_RUNTIME = 
    "xtc.server.taSvc.taMgr.maxTransactionRuntime";

  /** The name of the system property defining the deadlock detection interval. */
  public static final String DEADLOCK_DETECTION_INTERVAL =
    "xtc.server.taSvc.taMgr.deadlockDetectionInterval";

  /** The name of the system property defining logging of deadlocks. */
  public static final String LOG_DEADLOCKS = 
    "xtc.server.taSvc.taMgr.logDeadlocks";

  /** The name of the system property defining the transaction log base directory. */
  public static final String LOGFILE_DIRECTORY =
    "xtc.server.taSvc.taMgr.logDirectory";

  /** The name of the system property defining the transaction log file basename. */
  public static final String LOGFILE_BASENAME =
    "xtc.server.taSvc.taMgr.logBasename";

  /** The name of the system property defining the transaction log file segment size. */
  public static final String LOGFILE_SEGMENTSIZE =
    "xtc.server.taSvc.taMgr.logSegmentSize";


  /** @return The log used by this transaction manager. */
  public Log getLog();

  /** Shutdown the transaction manager. */
  public void shutdown() throws TransactionException;

  /** Recover a log. */
  public void recover() throws TransactionException;

  /**
   * Create a new transaction.
   *
   * @param isolationLevel The transaction's isolation level (id of {@link IsolationLevel}).
   * @param lockDepth The transaction's lock depth.
   * @param type The type of the transaction (readonly/readwrite).
   * @param transactionID The user supplied transaction ID.
   * @param additional Additional user supplied arguments.
   * @param connectionID The connection ID.
   * @return The new transaction.
   * @throws XTCexception A problem occurred in XTC.
   */
  @Deprecated public XTCtransaction beginWork(
    int isolationLevel, int lockDepth,
    int type, String transactionID, String additional,
    XTCconnectionID connectionID) throws XTCexception;

  /**
   * Create a new transaction.
   *
   * @param isolationLevel The transaction's isolation level (id of {@link IsolationLevel}).
   * @param lockDepth The transaction's lock depth.
   * @param type The type of the transaction (readonly/readwrite).
   * @param transactionID The user supplied transaction ID.
   * @param additional Additional user supplied arguments.
   * @param connectionID The connection ID.
   * @param autoCommit Commit the transaction every time it finishes.
   * @return The new transaction.
   * @throws XTCexception A problem occurred in XTC.
   */
  @Deprecated public XTCtransaction beginWork(
    int isolationLevel, int lockDepth,
    int type, String transactionID, String additional,
    XTCconnectionID connectionID, boolean autoCommit) throws XTCexception;

  /**
   * Begin a new transaction.
   *
   * @param level The isolation level of the transaction.
   * @param connection The ID of the establishing connection.
   * @param readOnly Whether its a read only transaction.
   * @throws TransactionException An error occurred during begin.
   */
  public XTCtransaction begin(IsolationLevel level, XTCconnectionID connection, boolean readOnly)
    throws TransactionException;

  /**
   * Commit a work.
   *
   * @param transaction The transaction.
   * @throws XTCexception A problem occurred in XTC.
   */
  @Deprecated public void commitWork(XTCtransaction transaction) throws XTCexception;

  /**
   * Rollback a work.
   *
   * @param transaction The transaction.
   * @throws XTCexception A problem occurred in XTC.
   */
  @Deprecated public void rollbackWork(XTCtransaction transaction) throws XTCexception;

  /**
   * Abort a work.
   *
   * @param transaction The transaction.
   * @throws XTCexception A problem occurred in XTC.
   */
  @Deprecated public void abort(XTCtransaction transaction) throws XTCexception;

  /**
   * Add a complete compensation operation to this transaction.
   *
   * @param transaction The transaction which to compensate.
   * @param operation The operation to be compensated.
   * @param resourceType The resource affected by the operation.
   * @param beforeImage The before image after compensation.
   * @param afterImage The after image before compensation.
   * @param infoImage The information necessary to to the compensation.
   * @return The compensation operation.
   * @throws XTCexception A problem occurred in XTC.
   */
  @Deprecated public int addCompensationOperation(
    XTCtransaction transaction,
    int operation, int resourceType,
    byte[] beforeImage, byte[] afterImage,
    byte[] infoImage) throws XTCexception;

  /**
   * Determine if a transaction is alive.
   *
   * @param transaction The transaction.
   * @return True if the transaction is alive, that is if its state is not COMMITTED, ROLLEDBACK or UNMANAGED.
   */
  @Deprecated public boolean transactionAlive(XTCtransaction transaction);

  /**
   * Get the state of a transaction.
   *
   * @param transaction The transaction.
   * @return The state of the transaction.
   */
  @Deprecated public TransactionState getState(XTCtransaction transaction);

  /**
   * Get a collection of currently managed transactions.
   *
   * @return A collection of the currently managed transactions.
   */
  public Collection<TX> getTransactions();

  /** Take a checkpoint. */
  public void checkpoint() throws TransactionException;

  /**
   * Get the transaction manager's buffer manager.
   *
   * @return The buffer manager.
   */
  public BufferManager getBufferManager();
  
}
