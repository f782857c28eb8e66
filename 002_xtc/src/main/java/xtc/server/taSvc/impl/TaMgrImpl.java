/*
 * Creates and tracks transactions, forces buffer pages for them, reads log records back, and
 * rebuilds state at start-up. begin registers a TX, and TX calls unregister when it ends. recover
 * replays every update and compensation record, then rolls back every transaction whose last
 * record is not a commit or end record. The deprecated methods map integer ids and XTCexception
 * onto the newer calls.
 */
package xtc.server.taSvc.impl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import xtc.driver.XTCconnectionID;
import xtc.server.XTCexception;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.log.PageLogOperation;
import xtc.server.propCtrl.buffer.log.PageLogOperationHelper;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.TransactionState;
import xtc.server.taSvc.TxID;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.LogOperation;

/**
 * The transaction manager: begins transactions and recovers the log at start-up.
 */
public class TaMgrImpl implements XTCtaMgr {

  static {
    // Registers decoders for the two page operation types so recovery and undo can rebuild them
    // from log bytes.
    registerPageDecoder(PageLogOperation.ALLOCATE);
    registerPageDecoder(PageLogOperation.DEALLOCATE);
  }

  /** Page (de)allocations are rebuilt by the buffer's page log operation helper. */
  private static void registerPageDecoder(final byte type) {
    LogOperation.registerDecoder(type, new LogOperation.Decoder() {
      public LogOperation decode(BufferManager bufferManager, ByteBuffer payload) {
        // Each decode builds a fresh helper bound to the buffer manager passed in.
        return new PageLogOperationHelper(bufferManager).fromBytes(type, payload);
      }
    });
  }

  private final Log log;

  private final BufferManager bufferManager;

  /**
   * Ids start at 1. recover raises this past the highest id in the log.
   */
  private final AtomicLong nextID = new AtomicLong(1);

  /**
   * Concurrent map, since transactions unregister themselves from their own threads.
   */
  private final Map<TxID, TX> transactions = new ConcurrentHashMap<TxID, TX>();

  /**
   * Create the manager. The log is not touched here: it is opened by the caller afterwards.
   */
  public TaMgrImpl(Log log, BufferManager bufferManager) {
    this.log = log;
    this.bufferManager = bufferManager;
  }

  public Log getLog() {
    return log;
  }

  public BufferManager getBufferManager() {
    return bufferManager;
  }

  public XTCtransaction begin(IsolationLevel level, XTCconnectionID connection, boolean readOnly)
    throws TransactionException {
    TX tx = new TX(this, new TxID(nextID.getAndIncrement()), level, readOnly, connection);
    // The transaction is joined before it becomes visible in the map.
    tx.join();
    transactions.put(tx.getID(), tx);
    return tx;
  }

  /** Forget a transaction that ended. */
  void unregister(TX tx) {
    transactions.remove(tx.getID());
  }

  /**
   * Write the modified pages of every buffer. Logged index changes are not redone at recovery, so
   * a commit forces the pages before its commit record, and a rollback before its end record.
   */
  void forcePages() throws BufferException {
    if (bufferManager != null) {
      // Iterates over a copy, since the manager's collection may change while pages are flushed.
      for (Buffer buffer : new ArrayList<Buffer>(bufferManager.getBuffers())) {
        if (buffer != null) {
          buffer.flush();
        }
      }
    }
  }

  /** Read and decode a log record, for the undo of a transaction found by recovery. */
  Log.Record readRecord(long lsn) throws TransactionException {
    Log.Record record = log.read(lsn);
    decode(record);
    return record;
  }

  private void decode(Log.Record record) throws LogException {
    // Records without operation bytes keep their op unchanged. An unknown type makes the decoder
    // return null, and that is raised as a LogException.
    if (record.opBytes != null) {
      record.op = LogOperation.decode(record.opType, getBufferManager(),
          ByteBuffer.wrap(record.opBytes));
      if (record.op == null) {
        throw new LogException("Log operation of type %s at lsn %s could not be decoded.",
            record.opType, record.lsn);
      }
    }
  }

  @Deprecated
  public XTCtransaction beginWork(int isolationLevel, int lockDepth, int type,
                                  String transactionID, String additional,
                                  XTCconnectionID connectionID) throws XTCexception {
    return beginWork(isolationLevel, lockDepth, type, transactionID, additional, connectionID,
        false);
  }

  @Deprecated
  public XTCtransaction beginWork(int isolationLevel, int lockDepth, int type,
                                  String transactionID, String additional,
                                  XTCconnectionID connectionID, boolean autoCommit)
    throws XTCexception {
    try {
      // An unknown isolation id throws IllegalArgumentException, which is wrapped like the
      // transaction errors.
      XTCtransaction tx = begin(IsolationLevel.fromID(isolationLevel), connectionID,
          type == XTCtransaction.TRANSACTIONTYPE_READONLY);
      tx.setLockDepth(lockDepth);
      return tx;
    } catch (IllegalArgumentException e) {
      throw new XTCexception(e);
    } catch (TransactionException e) {
      throw new XTCexception(e);
    }
  }

  @Deprecated
  public void commitWork(XTCtransaction transaction) throws XTCexception {
    try {
      transaction.commit();
    } catch (TransactionException e) {
      throw new XTCexception(e);
    }
  }

  @Deprecated
  public void rollbackWork(XTCtransaction transaction) throws XTCexception {
    try {
      transaction.rollback();
    } catch (TransactionException e) {
      throw new XTCexception(e);
    }
  }

  @Deprecated
  public void abort(XTCtransaction transaction) throws XTCexception {
    transaction.abort();
  }

  @Deprecated
  public int addCompensationOperation(XTCtransaction transaction, int operation,
                                      int resourceType, byte[] beforeImage, byte[] afterImage,
                                      byte[] infoImage) throws XTCexception {
    throw new XTCexception("Compensation operations are not supported; log a LogOperation.");
  }

  @Deprecated
  public boolean transactionAlive(XTCtransaction transaction) {
    return transaction.getState().isActive();
  }

  @Deprecated
  public TransactionState getState(XTCtransaction transaction) {
    return transaction.getState();
  }

  public Collection<TX> getTransactions() {
    // A copy, so callers can roll back, and thereby unregister, transactions while iterating.
    return new ArrayList<TX>(transactions.values());
  }

  public void checkpoint() throws TransactionException {
  }

  /**
   * Redo every logged operation, then undo the transactions that neither committed nor ended
   * their rollback before the log stopped.
   */
  public void recover() throws TransactionException {
    Map<TxID, Long> losers = new HashMap<TxID, Long>();
    long maxID = 0;
    long end = log.getEndLSN();
    // The loop follows each record's nextLSN from the start lsn up to the end lsn taken before the
    // loop.
    for (long lsn = log.getStartLSN(); lsn < end; ) {
      Log.Record record = log.read(lsn);
      maxID = Math.max(maxID, record.txID.longValue());
      switch (record.kind) {
      case UPDATE:
      case CLR:
        decode(record);
        // Both updates and compensation records are redone, every one of them. The transaction's
        // tail is then updated.
        record.op.redo(record.lsn);
        losers.put(record.txID, record.lsn);
        break;
      case DUMMY_CLR:
        // A dummy CLR has no operation to redo; it only moves the tail.
        losers.put(record.txID, record.lsn);
        break;
      default:
        // Any other kind, such as commit or end, marks the transaction finished. For example, tx 7
        // with updates at 10 and 20 and a commit at 30 is dropped, while tx 8 with only an update
        // at 25 stays as a loser with tail 25.
        losers.remove(record.txID);
      }
      lsn = record.nextLSN;
    }
    if (nextID.get() <= maxID) {
      // New ids continue above every id found in the log.
      nextID.set(maxID + 1);
    }
    for (Map.Entry<TxID, Long> loser : losers.entrySet()) {
      // Losers are rebuilt as serializable, writable and without a connection. They are registered
      // so that end can unregister them.
      TX tx = new TX(this, loser.getKey(), IsolationLevel.SERIALIZABLE, false, null);
      tx.recovered(loser.getValue());
      transactions.put(tx.getID(), tx);
      tx.rollback();
    }
    // Makes the end records written by the loser rollbacks durable.
    log.flush(log.getEndLSN());
  }

  /** Roll back the transactions still active. The log stays open. */
  public void shutdown() throws TransactionException {
    for (TX tx : getTransactions()) {
      try {
        // A failed rollback is printed and the remaining transactions are still rolled back.
        tx.rollback();
      } catch (TransactionException e) {
        System.err.println(String.format("Rollback of %s at shutdown failed: %s",
            tx.toShortString(), e.getMessage()));
      }
    }
  }
}
