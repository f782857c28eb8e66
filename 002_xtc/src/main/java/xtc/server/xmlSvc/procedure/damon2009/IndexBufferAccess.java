/*
 * JUnit tests that drive a B+-tree index with integer keys and integer values through a buffer
 * manager. Before each test, setUp builds a fresh mock transaction manager, a buffer for container
 * 8 and a unique index, and all tests share that index's root through uniqueRootPageID. Each test
 * makes evenly spaced key/value entries with generateEntries, shuffles them, and then inserts,
 * updates or reads them under the single transaction t1. The tests that insert clear the buffer at
 * the end.
 */
package xtc.server.xmlSvc.procedure.damon2009;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.util.XTCcalc;

public class IndexBufferAccess {

  /**
   * These set the number of entries per test and the gap between keys: 128 entries with step 100
   * give keys 100 to 12800.
   */
  private int INDEX_INIT_LOAD_SIZE = 128;
  private int INDEX_INIT_LOAD_STEP = 100;

  private int BUFFER_SIZE = 256;
  private int BLOCK_SIZE = 4096;
  private int CONTAINER_NO = 8;
  private String CONTAINER_NAME = "testcontainer";
  private int INITIAL_SIZE = 1024;
  private int EXTEND_SIZE = 512;

  private TaMgrMockup taMgr;

  private BufferManagerImpl bufferManager;

  private Buffer buffer;

  private BPlusIndex index;

  private XTCtransaction t1;

  private PageID uniqueRootPageID;
  
  private Random rand;
  
  private DefaultLog transactionLog;
  
  /**
   * Holds a key/value pair of integer byte encodings. Equality compares both parts as integers,
   * but the hash uses only the key, so two equal entries always hash alike.
   */
  private final class Entry {
    private final byte[] key, value;

    public boolean equals(Object o) {
      return o instanceof Entry
          && FieldType.INTEGER.compare(((Entry) o).key, key) == 0
          && FieldType.INTEGER.compare(((Entry) o).value, value) == 0;
    }

    public int hashCode() {
      return FieldType.INTEGER.valueToString(key).hashCode();
    }

    Entry(byte[] k, byte[] v) {
      key = k;
      value = v;
    }

  };

  @Before
  public void setUp() throws XTCexception, BufferException, IndexAccessException, LogException {
    taMgr = new TaMgrMockup();
    
    bufferManager = new BufferManagerImpl(taMgr.getLog());
    bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, CONTAINER_NO,
        CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);
    buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
    
    index = new BPlusIndex(bufferManager);
    t1 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
    uniqueRootPageID = createIndex(t1, index, FieldType.INTEGER,
        FieldType.INTEGER, true);
    System.out.format("rootPageID %s%n", uniqueRootPageID.getBlockNo());
    
    // The fixed seed is reset before every test, so each shuffle that is passed rand repeats the
    // same order on every run. Shuffles called without rand do not repeat.
    rand = new Random(12345678);
  }

  @Test
  public void testInitIndex() throws IndexAccessException, BufferException {
    LinkedList<Entry> l = generateEntries(INDEX_INIT_LOAD_SIZE,
        INDEX_INIT_LOAD_STEP, 0, 0);
    Collections.shuffle(l, rand);
    for (int i = 0; i < INDEX_INIT_LOAD_SIZE; i++) {
      Entry e = l.removeFirst();
      System.out.println(XTCcalc.getInt(e.key));
      index.insert(t1, uniqueRootPageID, e.key, e.value);
    }
    buffer.clear();
  }

  @Test
  public void testInsertRecords() throws IndexAccessException, BufferException {
    // Offset 7 moves the keys to 107, 207, ..., 12807, off the multiples of 100 that the other
    // tests use.
    LinkedList<Entry> l = generateEntries(INDEX_INIT_LOAD_SIZE,
        INDEX_INIT_LOAD_STEP, 7, 0);
    Collections.shuffle(l, rand);
    for (int i = 0; i < INDEX_INIT_LOAD_SIZE; i++) {
      Entry e = l.removeFirst();
      index.insert(t1, uniqueRootPageID, e.key, e.value);
    }
    buffer.clear();
  }

  @Test
  public void testUpdateVals() throws IndexAccessException, BufferException {
    LinkedList<Entry> l = generateEntries(INDEX_INIT_LOAD_SIZE,
        INDEX_INIT_LOAD_STEP, 0, 0);
    Collections.shuffle(l, rand);
    for (int i = 0; i < INDEX_INIT_LOAD_SIZE; i++) {
      // keep the entries in the list, they are updated below
      Entry e = l.get(i);
      index.insert(t1, uniqueRootPageID, e.key, e.value);
    }
    buffer.clear();
    Collections.shuffle(l);
    for (Entry e : l) {
      // Each stored value is read, raised by one and written back along with its old value. For
      // example, key 300 holding 300 ends up holding 301.
      byte[] oldVal = index.read(t1, uniqueRootPageID, e.key);
      byte[] newVal = XTCcalc.getBytes(XTCcalc.getInt(oldVal) + 1);
      index.update(t1, uniqueRootPageID, e.key, oldVal, newVal);
    }
  }

  @Test
  public void testRandomReads() throws IndexAccessException {
    LinkedList<Entry> l = generateEntries(INDEX_INIT_LOAD_SIZE,
        INDEX_INIT_LOAD_STEP, 0, 0);
    Collections.shuffle(l);
    for (Entry e : l) {
      index.read(t1, uniqueRootPageID, e.key);
    }
  }

  private PageID createIndex(XTCtransaction t, Index index, FieldType keyType,
      FieldType valueType, boolean unique) throws IndexAccessException {
    return index.createIndex(t1, CONTAINER_NO, FieldType.INTEGER, FieldType.INTEGER, unique);
  }

  /**
   * Builds count entries. The i-th entry, counting i from 1, has key i*step+startKeyVal and value
   * key+startValVal. With 128, 100, 0, 0 every value equals its key, from 100 to 12800.
   */
  private LinkedList<Entry> generateEntries(int count, int step,
      int startKeyVal, int startValVal) {
    LinkedList<Entry> res = new LinkedList<Entry>();
    for (int i = 1; i <= count; ++i) {
      int key = i * step + startKeyVal;
      int val = key + startValVal;
      res.add(new Entry(XTCcalc.getBytes(key), XTCcalc.getBytes(val)));
    }
    return res;
  }

}
