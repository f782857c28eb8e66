package xtc.server.taSvc.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

  private static byte[] key(int i) {
    return XTCcalc.getBytes(4, i);
  }

  @Test
  public void testCommittedStaysUncommittedIsUndone() throws Throwable {
    String dir = folder.getRoot().getPath();
    String container = new File(dir, "c.cnt").getPath();
    byte[] value = "v".getBytes();

    DefaultLog log = new DefaultLog(dir, "log", 0);
    log.open();
    BufferManagerImpl bm = new BufferManagerImpl(log);
    bm.createBuffer(20, 2048, 0, container, 10, 10);
    TaMgrImpl taMgr = new TaMgrImpl(log, bm);
    BPlusIndex index = new BPlusIndex(bm);
    XTCtransaction winner = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    PageID root = index.createIndex(winner, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    index.insert(winner, root, key(1), value);
    index.insert(winner, root, key(2), value);
    winner.commit();
    XTCtransaction loser = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    index.delete(loser, root, key(1), value);
    index.insert(loser, root, key(3), value);

    // crash: neither the buffer nor the log is shut down
    log = new DefaultLog(dir, "log", 0);
    log.open();
    bm = new BufferManagerImpl(log);
    bm.startBuffer(20, 0, container);
    taMgr = new TaMgrImpl(log, bm);
    taMgr.recover();

    index = new BPlusIndex(bm);
    XTCtransaction reader = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    assertNotNull(index.read(reader, root, key(1)));
    assertNotNull(index.read(reader, root, key(2)));
    assertNull(index.read(reader, root, key(3)));
    reader.commit();
    bm.shutdown();
    log.close();
  }

  @Test
  public void testRolledBackStaysUndone() throws Throwable {
    String dir = folder.getRoot().getPath();
    String container = new File(dir, "c.cnt").getPath();
    byte[] value = "v".getBytes();

    DefaultLog log = new DefaultLog(dir, "log", 0);
    log.open();
    BufferManagerImpl bm = new BufferManagerImpl(log);
    bm.createBuffer(20, 2048, 0, container, 10, 10);
    TaMgrImpl taMgr = new TaMgrImpl(log, bm);
    BPlusIndex index = new BPlusIndex(bm);
    XTCtransaction t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    PageID root = index.createIndex(t1, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    t1.commit();
    XTCtransaction rolledBack = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    index.insert(rolledBack, root, key(1), value);
    // this commit writes the page holding key 1
    XTCtransaction t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    index.insert(t2, root, key(2), value);
    t2.commit();
    rolledBack.rollback();

    // crash
    log = new DefaultLog(dir, "log", 0);
    log.open();
    bm = new BufferManagerImpl(log);
    bm.startBuffer(20, 0, container);
    taMgr = new TaMgrImpl(log, bm);
    taMgr.recover();

    index = new BPlusIndex(bm);
    XTCtransaction reader = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    assertNull(index.read(reader, root, key(1)));
    assertNotNull(index.read(reader, root, key(2)));
    reader.commit();
    bm.shutdown();
    log.close();
  }

  @Test
  public void testIndexOfLoserNeverWritten() throws Throwable {
    String dir = folder.getRoot().getPath();
    String container = new File(dir, "c.cnt").getPath();

    DefaultLog log = new DefaultLog(dir, "log", 0);
    log.open();
    BufferManagerImpl bm = new BufferManagerImpl(log);
    bm.createBuffer(20, 2048, 0, container, 10, 10);
    TaMgrImpl taMgr = new TaMgrImpl(log, bm);
    XTCtransaction loser = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    BPlusIndex index = new BPlusIndex(bm);
    PageID root = index.createIndex(loser, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    index.insert(loser, root, key(1), "v".getBytes());

    // crash before any page of the new index is written
    log = new DefaultLog(dir, "log", 0);
    log.open();
    bm = new BufferManagerImpl(log);
    bm.startBuffer(20, 0, container);
    taMgr = new TaMgrImpl(log, bm);
    taMgr.recover();
    assertTrue(taMgr.getTransactions().isEmpty());
    bm.shutdown();
    log.close();
  }

  @Test
  public void testRestartKeepsBlocksReusedWithoutLog() throws Throwable {
    String dir = folder.getRoot().getPath();
    String container = new File(dir, "c.cnt").getPath();
    byte[] value = new byte[3000];
    new java.util.Random(1).nextBytes(value);

    DefaultLog log = new DefaultLog(dir, "log", 0);
    log.open();
    BufferManagerImpl bm = new BufferManagerImpl(log);
    bm.createBuffer(20, 2048, 0, container, 10, 10);
    TaMgrImpl taMgr = new TaMgrImpl(log, bm);
    BPlusIndex index = new BPlusIndex(bm);
    XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    PageID dropped = index.createIndex(tx, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    PageID kept = index.createIndex(tx, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    index.insert(tx, dropped, key(1), value);
    tx.commit();
    tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    // the logged deallocation frees blocks that the overflow pages of the value take again
    index.dropIndex(tx, dropped);
    index.insert(tx, kept, key(1), value);
    tx.commit();
    bm.shutdown();
    log.close();

    log = new DefaultLog(dir, "log", 0);
    log.open();
    bm = new BufferManagerImpl(log);
    bm.startBuffer(20, 0, container);
    taMgr = new TaMgrImpl(log, bm);
    taMgr.recover();
    tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    assertArrayEquals(value, new BPlusIndex(bm).read(tx, kept, key(1)));
    tx.commit();
    bm.shutdown();
    log.close();
  }

  /** The rollback of a drop (as of a document's delete) gives the pages back with their entries. */
  @Test
  public void testDropRolledBackKeepsEntries() throws Throwable {
    String dir = folder.getRoot().getPath();
    DefaultLog log = new DefaultLog(dir, "log", 0);
    log.open();
    BufferManagerImpl bm = new BufferManagerImpl(log);
    bm.createBuffer(20, 2048, 0, new File(dir, "c.cnt").getPath(), 10, 10);
    TaMgrImpl taMgr = new TaMgrImpl(log, bm);
    BPlusIndex index = new BPlusIndex(bm);
    XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    PageID root = index.createIndex(tx, 0, FieldType.INTEGER, FieldType.BYTEARRAY, true);
    index.insert(tx, root, key(1), "v".getBytes());
    tx.commit();
    tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    index.dropIndex(tx, root);
    tx.rollback();

    tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    assertArrayEquals("v".getBytes(), index.read(tx, root, key(1)));
    tx.commit();
    bm.shutdown();
    log.close();
  }
}
