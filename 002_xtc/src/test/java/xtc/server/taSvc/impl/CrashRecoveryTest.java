package xtc.server.taSvc.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.util.XTCcalc;

/**
 * A crash (buffers and log dropped without shutdown) while one transaction is running: at restart
 * the committed index entries are there and the running transaction's changes are not.
 */
public class CrashRecoveryTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private DefaultLog log;
  private BufferManagerImpl bm;
  private TaMgrImpl taMgr;
  private BPlusIndex index;

  private static byte[] key(int i) {
    // A 4-byte key for the INTEGER key field type.
    return XTCcalc.getBytes(4, i);
  }

  /**
   * Creates the container and log, or opens them again and recovers; opening again without a
   * shutdown before is a crash.
   */
  private void open(boolean create) throws Throwable {
    String dir = folder.getRoot().getPath();
    log = new DefaultLog(dir, "log", 0);
    log.open();
    bm = new BufferManagerImpl(log);
    // Only on create is the container built; otherwise the existing file is started.
    if (create)
      bm.createBuffer(20, 2048, 0, new File(dir, "c.cnt").getPath(), 10, 10);
    else
      bm.startBuffer(20, 0, new File(dir, "c.cnt").getPath());
    taMgr = new TaMgrImpl(log, bm);
    // Recovery runs only on reopening. Since the old buffers and log are dropped without shutdown,
    // this reopening counts as a crash.
    if (!create)
      taMgr.recover();
    index = new BPlusIndex(bm);
  }

  private XTCtransaction begin() throws Throwable {
    return taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
  }

  @After
  public void shutdown() throws Throwable {
    // This also runs mid-test for a clean stop. After it, @After shuts down whatever open created
    // last.
    bm.shutdown();
    log.close();
  }

  @Test
  public void testCommittedStaysUncommittedIsUndone() throws Throwable {
    byte[] value = "v".getBytes();
    open(true);
    XTCtransaction winner = begin();
    PageID root = index.createIndex(winner, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    index.insert(winner, root, key(1), value);
    index.insert(winner, root, key(2), value);
    winner.commit();
    XTCtransaction loser = begin();
    // The loser never commits, so recovery must undo both its delete and its insert.
    index.delete(loser, root, key(1), value);
    index.insert(loser, root, key(3), value);

    open(false);
    XTCtransaction reader = begin();
    assertNotNull(index.read(reader, root, key(1)));
    assertNotNull(index.read(reader, root, key(2)));
    assertNull(index.read(reader, root, key(3)));
    reader.commit();
  }

  @Test
  public void testRolledBackStaysUndone() throws Throwable {
    byte[] value = "v".getBytes();
    open(true);
    XTCtransaction t1 = begin();
    PageID root = index.createIndex(t1, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    t1.commit();
    XTCtransaction rolledBack = begin();
    index.insert(rolledBack, root, key(1), value);
    // this commit writes the page holding key 1
    XTCtransaction t2 = begin();
    index.insert(t2, root, key(2), value);
    t2.commit();
    // The rollback comes after key 1's page was written, so its undo must still hold after the
    // restart.
    rolledBack.rollback();

    open(false);
    XTCtransaction reader = begin();
    assertNull(index.read(reader, root, key(1)));
    assertNotNull(index.read(reader, root, key(2)));
    reader.commit();
  }

  @Test
  public void testIndexOfLoserNeverWritten() throws Throwable {
    open(true);
    XTCtransaction loser = begin();
    PageID root = index.createIndex(loser, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    index.insert(loser, root, key(1), "v".getBytes());

    // crash before any page of the new index is written
    open(false);
    // No transaction may remain open after recovery, although the loser's index pages were never
    // written.
    assertTrue(taMgr.getTransactions().isEmpty());
  }

  @Test
  public void testRestartKeepsBlocksReusedWithoutLog() throws Throwable {
    // The 3000-byte value exceeds a 2048-byte page, so it needs overflow pages.
    byte[] value = new byte[3000];
    // A fixed seed makes the value the same on every run.
    new java.util.Random(1).nextBytes(value);
    open(true);
    XTCtransaction tx = begin();
    PageID dropped = index.createIndex(tx, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    PageID kept = index.createIndex(tx, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    index.insert(tx, dropped, key(1), value);
    tx.commit();
    tx = begin();
    // the logged deallocation frees blocks that the overflow pages of the value take again
    index.dropIndex(tx, dropped);
    index.insert(tx, kept, key(1), value);
    tx.commit();
    // This is a clean shutdown, not a crash; the test checks blocks taken again after the logged
    // deallocation.
    shutdown();

    open(false);
    tx = begin();
    assertArrayEquals(value, index.read(tx, kept, key(1)));
    tx.commit();
  }

  /** The rollback of a drop (as of a document's delete) gives the pages back with their entries. */
  @Test
  public void testDropRolledBackKeepsEntries() throws Throwable {
    open(true);
    XTCtransaction tx = begin();
    PageID root = index.createIndex(tx, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    index.insert(tx, root, key(1), "v".getBytes());
    tx.commit();
    tx = begin();
    index.dropIndex(tx, root);
    // The rollback happens without a restart; the entry must be readable right after it.
    tx.rollback();

    tx = begin();
    assertArrayEquals("v".getBytes(), index.read(tx, root, key(1)));
    tx.commit();
  }
}
