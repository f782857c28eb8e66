/*
 * Tests TaMgrImpl on a DefaultLog in a temporary folder, without a buffer manager, together with a
 * NodeLockServiceImpl using TaDOM3Plus. RecordingOperation records append to the shared static
 * events list whenever they are undone or redone. The decoder registered for TYPE rebuilds these
 * records from the log bytes, so recovery can replay them. The tests cover the deprecated
 * beginWork, a lock wait that ends at commit, the undo order and lock release on rollback, and
 * recovery with its redo and undo. They also check that a second restart does not undo again.
 */
package xtc.server.taSvc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.TransactionState;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.protocol.TaDOM3Plus;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.taSvc.locking.services.NodeLockServiceImpl;
import xtc.server.taSvc.log.LogOperation;
import xtc.server.taSvc.log.impl.DefaultLog;

public class TaMgrImplTest {

  /**
   * The log record type of RecordingOperation; the decoder is registered under the same value.
   */
  private static final byte TYPE = 100;

  /** What the operations below were asked to do, in order. */
  private static final List<String> events = new ArrayList<String>();

  /** An operation that records its undo and redo; its undo logs the inverse as a CLR. */
  private static class RecordingOperation extends LogOperation {
    /**
     * The name is the whole payload of the record, encoded as UTF-8.
     */
    private final String name;

    RecordingOperation(String name) {
      super(TYPE);
      this.name = name;
    }

    @Override public void toBytes(ByteBuffer bb) {
      bb.put(name.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Must equal the number of bytes toBytes writes; both use the same encoding of name.
     */
    @Override public int getSize() {
      return name.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * The compensation record carries "-name" and undoNextLSN. A later restart therefore redoes
     * "-name" instead of undoing the operation a second time, which the last test checks as "redo
     * -b".
     */
    @Override public void undo(XTCtransaction tx, long undoNextLSN) throws TransactionException {
      events.add("undo " + name);
      tx.logCLR(new RecordingOperation("-" + name), undoNextLSN);
    }

    @Override public void redo(long lsn) {
      events.add("redo " + name);
    }
  }

  static {
    // Registered once in the static initializer, before any test runs. The decoder turns the whole
    // payload back into the name.
    LogOperation.registerDecoder(TYPE, new LogOperation.Decoder() {
      public LogOperation decode(BufferManager bufferManager, ByteBuffer payload) {
        return new RecordingOperation(StandardCharsets.UTF_8.decode(payload).toString());
      }
    });
  }

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private DefaultLog log;

  private TaMgrImpl taMgr;

  private NodeLockService nls;

  @Before public void setUp() throws Exception {
    // events is static, so it must be cleared before each test.
    events.clear();
    log = new DefaultLog(folder.getRoot().getPath(), "test", 1024);
    log.open();
    // No buffer manager is given, since the operations used here touch no pages.
    taMgr = new TaMgrImpl(log, null);
    nls = new NodeLockServiceImpl<>(new TaDOM3Plus(), "test", 100, 10, null);
  }

  @After public void tearDown() throws Exception {
    log.close();
  }

  @Test
  @SuppressWarnings("deprecation")
  public void testBeginWorkTakesIsolationLevelLockDepthType() throws Throwable {
    XTCtransaction tx = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_COMMITTED, -1, XTCtransaction.TRANSACTIONTYPE_READONLY, "id", "",
                                        null);
    assertEquals(IsolationLevel.COMMITTED, tx.getIsolationLevel());
    assertEquals(-1, tx.getLockDepth());
    assertTrue(tx.isReadOnly());
  }

  @Test(timeout = 10000)
  public void testConflictEndsAtCommit() throws Throwable {
    XTCtransaction t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    final XTCtransaction t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    // Two IDs that differ only in their last division, 3 against 5.
    XTCdeweyID node = new XTCdeweyID(7, new int[] {1, 3}, 2);
    final XTCdeweyID sibling = new XTCdeweyID(7, new int[] {1, 5}, 2);
    nls.lockNodeExclusive(t1, node, LockClass.COMMIT_DURATION, false);
    // unlocking does not drop a commit-duration lock
    nls.unlockNode(t1, node);

    final CountDownLatch granted = new CountDownLatch(1);
    // The test expects this shared request on the sibling to block while t1 holds its exclusive
    // lock.
    Thread reader = new Thread() {
      public void run() {
        try {
          nls.lockNodeShared(t2, sibling, LockClass.COMMIT_DURATION, false);
          granted.countDown();
        } catch (XTCexception e) {
          // On an exception the latch is never counted down, so the later await fails.
          e.printStackTrace();
        }
      }
    };
    reader.start();
    // No grant within 300 ms shows that the reader is waiting.
    assertFalse(granted.await(300, TimeUnit.MILLISECONDS));
    // The commit ends t1's commit-duration lock, which must let the waiting reader through within
    // 5 s.
    t1.commit();
    assertTrue(granted.await(5, TimeUnit.SECONDS));
    assertEquals(TransactionState.COMMITTED, t1.getState());
  }

  @Test(timeout = 10000)
  public void testRollbackUndoesAndReleasesLocks() throws Throwable {
    XTCtransaction t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    XTCtransaction t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    XTCdeweyID node = new XTCdeweyID(7, new int[] {1, 3}, 2);
    t1.logUpdate(new RecordingOperation("a"));
    t1.logUpdate(new RecordingOperation("b"));
    nls.lockTreeExclusive(t1, node, LockClass.COMMIT_DURATION, false);

    t1.rollback();

    // Undo runs backwards through t1's log, so b is undone before a.
    assertEquals(Arrays.asList("undo b", "undo a"), events);
    assertEquals(TransactionState.ROLLEDBACK, t1.getState());
    // Rolling back t1 leaves the other transaction registered.
    assertTrue(taMgr.getTransactions().contains(t2));
    assertFalse(taMgr.getTransactions().contains(t1));
    // would wait for the lock timeout if t1 still held its lock
    nls.lockNodeExclusive(t2, node, LockClass.COMMIT_DURATION, false);
  }

  @Test
  public void testRecoveryAfterCrash() throws Throwable {
    XTCtransaction winner = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    XTCtransaction loser = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    winner.logUpdate(new RecordingOperation("a"));
    loser.logUpdate(new RecordingOperation("b"));
    winner.commit();
    // crash: the log stops with the loser still running
    log.close();

    log = new DefaultLog(folder.getRoot().getPath(), "test", 1024);
    log.open();
    TaMgrImpl recovering = new TaMgrImpl(log, null);
    recovering.recover();
    // Redo replays every logged update, the loser's included, in log order. Only then is the loser
    // undone.
    assertEquals(Arrays.asList("redo a", "redo b", "undo b"), events);
    assertTrue(recovering.getTransactions().isEmpty());
    // New transaction IDs continue above those found in the log, so they cannot collide with the
    // loser's ID.
    assertTrue(recovering.begin(IsolationLevel.NONE, null, false).getID()
               .compareTo(loser.getID()) > 0);
    log.close();

    // the undo was logged and ended, so a second restart only redoes
    events.clear();
    log = new DefaultLog(folder.getRoot().getPath(), "test", 1024);
    log.open();
    new TaMgrImpl(log, null).recover();
    // The compensation record "-b" now appears only as a redo.
    assertEquals(Arrays.asList("redo a", "redo b", "redo -b"), events);
  }
}
