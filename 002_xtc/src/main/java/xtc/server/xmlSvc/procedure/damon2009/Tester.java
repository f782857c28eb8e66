/*
 * Benchmark driver for a B+-tree index with integer keys and string values, run in one of two
 * modes chosen by testName. prepare must be called first, because it creates the mock transaction
 * manager, the single transaction and the buffer manager that every later step uses. A CREATE run
 * creates the container and the index, loads INIT_LOAD_SIZE keys spaced INIT_LOAD_STEP apart, then
 * clears and shuts down the buffer. A WORK run reopens the container by name, takes the root to be
 * block ROOT_PAGE_ID_PAGE_NO, runs a random mix of point reads, updates, inserts and sequential
 * scans, and prints elapsed time and throughput.
 */
package xtc.server.xmlSvc.procedure.damon2009;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Random;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.propCtrl.trace.NativeTracer;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.log.LogException;
import xtc.server.util.Config;
import xtc.server.util.XTCcalc;

public class Tester {
  /**
   * workload rebuilds the root PageID from this block number instead of storing it. createIndex
   * only warns on stderr when the new root lands on a different block.
   */
  private static final int ROOT_PAGE_ID_PAGE_NO = 1; 

  Logger logger = Logger.getLogger(getClass());
  public static enum TestName {CREATE, WORK}; 
  
  TestName testName = TestName.WORK;
  
  private boolean prepared=false;
  
  int BUFFER_SIZE = 128;
  int BLOCK_SIZE = 4096;
  int CONTAINER_NO = 1;
  String CONTAINER_NAME = "test.cnt";
  int INITIAL_SIZE = 1024;
  int EXTEND_SIZE = 1024;
  
  Random rand = new Random();

  PageID ROOT_PAGE_ID;

  /**
   * These give the number of loaded keys and their spacing. Both must be set before run, since
   * both modes map seeds to keys with them.
   */
  int INIT_LOAD_SIZE;
  int INIT_LOAD_STEP;
  int INIT_VAL_LENGTH = 64;

  private TaMgrMockup taMgr;

  private BufferManagerImpl bufferManager;

  private Buffer buffer;

  private BPlusIndex index;
  
  XTCtransaction transaction;
  
  /**
   * Operation counts and localities for each kind: the first letter is r for random or s for
   * sequential, and the second is r, u or i for read, update or insert. Each locality is passed to
   * Util.generateSeeds to skew which keys get hit.
   */
  public int riCount;
  public int ruCount;
  public int rrCount;
  public double rrLocality = 0.5;
  public double ruLocality = 0.5;
  public double riLocality = 0.5;
  
  int srCount;
  int suCount;
  double srLocality = 0.5;
  double suLocality = 0.5;

  /**
   * Upper bound on the number of index entries one sequential read or update visits.
   */
  public int srLength = 2048;
  public int suLength = 2048;
  
  public boolean selfSimilar = false;

  public boolean flush = false;

  /**
   * The two log settings are written on every call. The rest runs only once, so repeated calls
   * reuse the same transaction and buffer manager.
   */
  public void prepare() throws XTCexception, LogException {
    Config.set("xtc.server.log.appendnothing", true);
    Config.set("xtc.server.log.flushtoair", true);
    if (prepared)
      return;
    else {
      taMgr = new TaMgrMockup();
      transaction = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
      bufferManager = new BufferManagerImpl(taMgr.getLog());
      prepared=true;
    }
  }

  public void run() throws XTCexception {
    try {
      switch (testName) {
      case CREATE:
        createIndex();
        break;
      case WORK:
        workload();
        break;
      default:
        logger.warn("undefined test");
      }
    } catch (Throwable e) {
      e.printStackTrace();
      throw new XTCexception(e);
    }
  }

  private void createIndex() throws BufferException, XTCexception,
      IndexAccessException {
    bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, CONTAINER_NO,
        CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);

    index = new BPlusIndex(bufferManager);

    ROOT_PAGE_ID = index.createIndex(transaction, CONTAINER_NO, FieldType.INTEGER,
        FieldType.STRING, true);
    System.out.format("rootPageID %s%n", ROOT_PAGE_ID.getBlockNo());
    // just for sure
    if (ROOT_PAGE_ID.getBlockNo() != ROOT_PAGE_ID_PAGE_NO)
      System.err.println(String.format(
          "root page number %s doesn't conform to the constant %s", ROOT_PAGE_ID
              .getBlockNo(), ROOT_PAGE_ID_PAGE_NO));

    // init index
    initIndex(INIT_LOAD_SIZE, INIT_LOAD_STEP, 0, 0);
    bufferManager.getBufferForContainer(CONTAINER_NO).clear();
    bufferManager.getBufferForContainer(CONTAINER_NO).shutdown(false);
  }

  private void workload() throws BufferException,
      IndexAccessException {
    bufferManager.startBuffer(BUFFER_SIZE, CONTAINER_NO, CONTAINER_NAME);

    index = new BPlusIndex(bufferManager);
    ROOT_PAGE_ID = new PageID(CONTAINER_NO, ROOT_PAGE_ID_PAGE_NO);

    // Each seed list holds twice the planned count. Operation kinds are drawn at random below, so
    // a kind can run more often than its count. When a kind's list runs empty, that operation is
    // skipped with a message.
    LinkedList<Integer> riSeeds = Util.generateSeeds(rand, riLocality, riCount * 2,
        INIT_LOAD_SIZE, selfSimilar);
    LinkedList<Integer> rrSeeds = Util.generateSeeds(rand, rrLocality, rrCount * 2,
        INIT_LOAD_SIZE, selfSimilar);
    LinkedList<Integer> ruSeeds = Util.generateSeeds(rand, ruLocality, ruCount * 2,
        INIT_LOAD_SIZE, selfSimilar);
    LinkedList<Integer> srSeeds = Util.generateSeeds(rand, srLocality, srCount * 2,
        INIT_LOAD_SIZE, selfSimilar);
    LinkedList<Integer> suSeeds = Util.generateSeeds(rand, suLocality, suCount * 2,
        INIT_LOAD_SIZE, selfSimilar);

    // Running totals split [0, scntall) into one band per kind. For example, rr=10, ru=5, ri=5 and
    // sr=su=0 give bounds 10, 15, 20, 20, 20: j below 10 reads, 10 to 14 updates and 15 to 19
    // inserts.
    final int scntr = rrCount;
    final int scntu = scntr + ruCount;
    final int scnti = scntu + riCount;
    final int scnts = scnti + srCount;
    final int scntall = scnts + suCount;

    long mark = System.currentTimeMillis();
    
    AddOnDealer.getInstance().enableSamCC();
    AddOnDealer.getInstance().stageStart();
    
    int cntr = 0, cntu = 0, cnti = 0, cnts = 0, cntsu = 0;
    // Runs scntall operations and picks each one's kind independently, so the counts printed
    // afterwards only approximate the configured ones.
    for (int i = 0; i < scntall; ++i) {
      int j = rand.nextInt(scntall);
      if (j >= 0 && j < scntr) { // rr
        randRead(rrSeeds);
        ++cntr;
      } else if (j >= scntr && j < scntu) { // ru
        randUpdate(ruSeeds);
        ++cntu;
      } else if (j >= scntu && j < scnti) { // ri
        randInsert(riSeeds);
        ++cnti;
      } else if (j >= scnti && j < scnts) { // sr
        seqRead(srSeeds);
        ++cnts;
      } else if (j >= scnts && j < scntall) { // su
        seqUpdate(suSeeds);
        cntsu++;
      }
    }
    if (flush) bufferManager.getBufferForContainer(CONTAINER_NO).clear();
    
    AddOnDealer.getInstance().stageEnd();

    // Throughput is operations per second: 10000 operations in 2000 ms print 5000 tps.
    System.out
        .format(
            "time used: %s ms throughput %,.4f tps%n",
            System.currentTimeMillis() - mark,
            ((double) scntall * 1000)
                / (System.currentTimeMillis() - mark));
    System.out.format("rr: %s ru: %s ri: %s sr: %s su: %s%n", cntr, cntu, cnti, cnts, cntsu);
    if (Config.check(BufferProperties.TRACE_STAT) != null)
      NativeTracer.getInstance().flush();
  }

  private void seqUpdate(LinkedList<Integer> seeds) throws IndexAccessException {
    if (seeds.size() == 0) {
      System.err.println("not enough seeds for su");
      return;
    }
    // A seed s maps to key (s+1)*INIT_LOAD_STEP. For seeds in [0, INIT_LOAD_SIZE) this is one of
    // the loaded keys i*step with i from 1; for example, step 100 and seed 0 give key 100.
    int key = (seeds.removeFirst() + 1) * INIT_LOAD_STEP;
    byte[] k = XTCcalc.getBytes(key);
    byte[] v = XTCcalc.getBytes(Util.getRandomStr(INIT_VAL_LENGTH));
    // The iterator starts at the largest key not above k. It overwrites up to suLength consecutive
    // values with the same random string and stops early once next reports no further entry.
    IndexIterator iter = index.open(transaction,
        ROOT_PAGE_ID, SearchMode.LESS_OR_EQUAL, k, null, OpenMode.UPDATE);
    for (int i = 0; i < suLength; ++i) {
      iter.update(v);
      if (!iter.next())
        break;
    }
  }

  private void seqRead(LinkedList<Integer> seeds) throws IndexAccessException {
    if (seeds.size() == 0) {
      System.err.println("not enough seeds for sr");
      return;
    }
    int key = (seeds.removeFirst() + 1) * INIT_LOAD_STEP;
    byte[] k = XTCcalc.getBytes(key);
    IndexIterator iter = index.open(transaction,
        ROOT_PAGE_ID, SearchMode.LESS_OR_EQUAL, k, null, OpenMode.READ);
    // Visits up to srLength values from the start position, or fewer if the index ends first.
    for (int i = 0; i < srLength; ++i) {
      iter.getValue();
      if (!iter.next())
        break;
    }
  }

  private void randRead(LinkedList<Integer> seeds) throws IndexAccessException {
    if (seeds.size() == 0) {
      System.err.println("not enough seeds for read");
      return;
    }
    int key = (seeds.removeFirst() + 1) * INIT_LOAD_STEP;
    byte[] value = index.read(transaction,
        ROOT_PAGE_ID, XTCcalc.getBytes(key));
    // A missing key is reported on stderr and the run goes on.
    if (value == null) {
      System.err.println("value not found for key: " + key);
    }
  }

  private void randUpdate(LinkedList<Integer> seeds) throws IndexAccessException {
    if (seeds.size() == 0) {
      System.err.println("not enough seeds for update");
      return;
    }
    byte[] key = XTCcalc
        .getBytes((seeds.removeFirst() + 1) * INIT_LOAD_STEP);
    byte[] oldValue = index.read(transaction,
        ROOT_PAGE_ID, key);
    byte[] value = XTCcalc.getBytes(Util.getRandomStr(INIT_VAL_LENGTH));
    index.update(transaction,
        ROOT_PAGE_ID, key, oldValue, value);
  }

  private void randInsert(LinkedList<Integer> seeds) throws IndexAccessException {
    if (seeds.size() == 0) {
      System.err.println("not enough seeds for insert");
      return;
    }
    // The +1 puts the first candidate between loaded keys; for example, seed 0 with step 100 gives
    // 101. The loop then probes upward until read returns null, so the insert lands on a key that
    // is not yet present.
    int n = (seeds.removeFirst() + 1) * INIT_LOAD_STEP + 1;
    byte[] key = XTCcalc.getBytes(n);
    byte[] value = index.read(transaction,
            ROOT_PAGE_ID, key);
    while (value != null) {
      ++n;
      key = XTCcalc.getBytes(n);
      value = index.read(transaction,
          ROOT_PAGE_ID, key);
    }
    value = XTCcalc.getBytes(Util.getRandomStr(INIT_VAL_LENGTH));
    index.insert(transaction,
        ROOT_PAGE_ID, key, value);
  }

  private void initIndex(int loadSize, int step, int startKeyVal,
      int startValVal) throws IndexAccessException {
    // One random string is encoded once, and every loaded key gets those same value bytes.
    byte[] v = null;
    try {
      v = Util.getRandomStr(INIT_VAL_LENGTH).getBytes("utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    for (int i = 1; i <= loadSize; ++i) {
      // Keys are i*step+startKeyVal with i counted from 1; for example, step 100 and start 0 give
      // 100, 200, and so on.
      byte[] key = XTCcalc.getBytes(i * step + startKeyVal);
      index.insert(transaction,
          ROOT_PAGE_ID, key, v);
    }
    System.out.format("index with %s records created %n", INIT_LOAD_SIZE);
  }
}
