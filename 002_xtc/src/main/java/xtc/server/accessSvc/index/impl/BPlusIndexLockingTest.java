/*
 * Tests a BPlusIndex wired to a lock service that names each lock by the raw bytes of an index key
 * and grants URIX modes through a generic lock service. Setup replaces the base class's index with
 * one built over the shared buffer manager and this lock service, so the index's lock requests in
 * a test go through these callbacks. The single test loads entries under one transaction, prints
 * the lock table, commits, and then reads every key back under a second transaction.
 */
package xtc.server.accessSvc.index.impl;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.URIX;
import xtc.server.taSvc.locking.services.GenericLockServiceImpl;

public class BPlusIndexLockingTest extends AbstractBPlusIndexTest {

  /**
   * Maps index lock callbacks onto per-transaction lock clients, with each request naming the lock
   * by the content of a key's bytes.
   */
  private class IndexLockServiceImpl
    extends GenericLockServiceImpl<URIX.Mode>
    implements IndexLockService {

    public IndexLockServiceImpl(String name, int timeout, int pollInterval) {
      super(name, timeout, pollInterval);
    }

    @Override public void downgradeLock(XTCtransaction tx, PageID pid,
                                        byte[] loKey, byte[] hiKey) throws IndexOperationException {

    }

    /**
     * Requests an exclusive lock on the low bound key, held to commit; the page ID and the other
     * key arguments are not used. A TransactionException from the request is rewrapped, so callers
     * only see IndexOperationException.
     */
    @Override public boolean lockDelete(XTCtransaction tx, PageID pid,
                                        byte[] key, byte[] value, byte[] loKey, byte[] hiKey, boolean requestToHolder)
      throws IndexOperationException {
      try {
        return getClient(tx).request(new ByteArrayLockName(loKey), LockClass.COMMIT_DURATION,
                                     URIX.Mode.X, requestToHolder);
      } catch (TransactionException e) {
        throw new IndexOperationException(e, "Lock request failed");
      }
    }

    /**
     * Requests the same exclusive lock on the low bound key as lockDelete, but with instant rather
     * than commit duration.
     */
    @Override public boolean lockInsert(XTCtransaction tx, PageID pid,
                                        byte[] key, byte[] value, byte[] loKey, byte[] hiKey, boolean requestToHolder)
      throws IndexOperationException {
      try {
        return getClient(tx).request(new ByteArrayLockName(loKey), LockClass.INSTANT_DURATION,
                                     URIX.Mode.X, requestToHolder);
      } catch (TransactionException e) {
        throw new IndexOperationException(e, "Lock request failed");
      }
    }

    @Override public boolean lockUpdate(XTCtransaction tx, PageID pid,
                                        byte[] key, byte[] value, boolean requestToHolder)
      throws IndexOperationException {
      return false;
    }

    /**
     * Requests a read-mode lock on the key itself, held to commit.
     */
    @Override public boolean lockRead(XTCtransaction tx, PageID pid,
                                      byte[] key, byte[] value, boolean requestToHolder)
      throws IndexOperationException {
      try {
        return getClient(tx).request(new ByteArrayLockName(key), LockClass.COMMIT_DURATION,
                                     URIX.Mode.R, requestToHolder);
      } catch (TransactionException e) {
        throw new IndexOperationException(e, "Lock request failed");
      }
    }

    @Override public void upgradeLock(XTCtransaction tx, PageID pid,
                                      byte[] loKey, byte[] hiKey) throws IndexOperationException {

    }
  }

  /**
   * Compares lock names by array content, so separately allocated arrays holding equal bytes
   * resolve to one lock. The array is stored as passed, so changing it later would change the
   * name's hash.
   */
  private class ByteArrayLockName implements LockName {
    private final byte[] name;

    public ByteArrayLockName(byte[] name) {
      this.name = name;
    }

    @Override public boolean equals(Object obj) {
      return Arrays.equals(name, ((ByteArrayLockName)obj).name);
    }

    @Override public int hashCode() {
      return Arrays.hashCode(name);
    }

    @Override public String toString() {
      return Arrays.toString(name);
    }
  }

  private IndexLockService lockService;

  /**
   * Calls the base setup first so the buffer manager exists before the index is built on it; the
   * lock service gets 40000 as its timeout and 10 as its poll interval.
   */
  @Override
  @Before public void setUp() throws XTCexception, BufferException,
                                     IndexAccessException, TransactionException {
    super.setUp();

    lockService = new IndexLockServiceImpl("Test", 40000, 10);
    index = new BPlusIndex(bufferManager, lockService);
  }

  @Test public void testReadSingleValue() throws IndexAccessException,
                                           IndexOperationException,
                                           TransactionException {
    List<Entry> keys = generateEntries(10, 1);
    // t1 loads every entry and commits before t2 starts reading, so each read happens after the
    // loading transaction has ended.
    loadIndex(t1, keys, uniqueRootPageID);
    // Prints the lock table after the load and before the commit, showing the locks taken while
    // loading.
    System.out.println(lockService.listLocks());
    t1.commit();

    for (Entry entry : keys) {
      index.read(t2, uniqueRootPageID, entry.key);
    }
  }
}
