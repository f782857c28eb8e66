/*
 * Measures how a B+ index built from a document's records behaves under different page sizes,
 * buffer sizes, page versions and compression settings. run warms up on a small record set and
 * throws that output away. It then loads every record and, for each paired block and buffer size,
 * calls doRun for versions 0 to 2, each with and without compression. doRun builds a fresh Sys for
 * each of eight workloads (two iterator loads, inserts and reads in ascending, descending and
 * random order) and prints one statistics row per workload as a table. The page version travels
 * through the static PageContextFactory.type, so it applies to every Sys built afterwards.
 */
package xtc.server.accessSvc.index.impl;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.page.PageContextFactory;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.util.Config;
import xtc.server.util.DocumentProcessor;
import xtc.server.util.ElementlessRecordGenerator;
import xtc.server.util.RecordGenerator;
import xtc.server.util.XTCcalc;
import xtc.util.Matrix;

public class PageBenchmark {
	
  private static final Logger log = Logger.getLogger(PageBenchmark.class.getName());

  // how many entries are used to warm up JVM and databases
  protected static final int WARMUP_SIZE = 10000;
  // -1 -> use real document size for benchmark, otherwise process only first INDEX_LOAD_SIZE entries
  protected static final int INDEX_LOAD_SIZE = -1;
  // perform benchmarks for all buffer sizes
  protected static final int[] BUFFER_SIZE = {1024, 512, 256, 128, 64};
  /**
   * Paired with BUFFER_SIZE by index, so every step keeps the same total buffer memory: 4096 *
   * 1024, 8192 * 512 and so on up to 65536 * 64, each 4,194,304 bytes (4 MB).
   */
  protected static final int[] BLOCK_SIZE = {4096, 8192, 16384, 32768, 65536};
	
  /**
   * Path of the document that generateEntries parses and whose byte size run reports.
   */
  private final String file;

  public PageBenchmark(String file) {
    this.file = file;
  }

  public static void main(String[] args) {
    // The first argument must be a non-empty path; otherwise only a message is printed and nothing
    // runs.
    if (args.length == 0 || args[0] == null || args[0].isEmpty()) {
      System.out.println("Please provide a document file!");
    } else {
      new PageBenchmark(args[0]).run();
    }
  }

  private void run() {
    PrintWriter pw = new PrintWriter(new StringWriter());
    System.out.println("Warming up....");
    List <Entry> entries = null;
    try {
      // Warm-up runs use only the first WARMUP_SIZE records and write into discarded
      // StringWriters, so only the later runs reach standard output.
      entries = Collections.unmodifiableList(generateEntries(WARMUP_SIZE, 0));
      doRun(new PrintWriter(new StringWriter()), entries, 1, 0, BLOCK_SIZE[0], BUFFER_SIZE[0], false);
      doRun(new PrintWriter(new StringWriter()), entries, 1, 0, BLOCK_SIZE[0], BUFFER_SIZE[0], true);
      doRun(new PrintWriter(new StringWriter()), entries, 1, 1, BLOCK_SIZE[0], BUFFER_SIZE[0], false);
      doRun(new PrintWriter(new StringWriter()), entries, 1, 1, BLOCK_SIZE[0], BUFFER_SIZE[0], true);
      doRun(new PrintWriter(new StringWriter()), entries, 1, 2, BLOCK_SIZE[0], BUFFER_SIZE[0], false);
      doRun(new PrintWriter(new StringWriter()), entries, 1, 2, BLOCK_SIZE[0], BUFFER_SIZE[0], true);
      // INDEX_LOAD_SIZE of -1 replaces the warm-up list with every record of the document for the
      // measured runs.
      entries = Collections.unmodifiableList(generateEntries(INDEX_LOAD_SIZE, 0));
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println(String.format("Using file %s of size %s bytes (%3.3f MB) -> %s records", 
        file, new File(file).length(), (double) new File(file).length() / (1024.0 * 1024.0), entries.size()));
    for (int i = 0; i < BLOCK_SIZE.length; ++i) {
      System.out.println("################ BLOCK SIZE " + BLOCK_SIZE[i] + " ###########################\n");
      int block_size = BLOCK_SIZE[i];
      // Same index as the block size, so block and buffer sizes are always combined pairwise,
      // never as a full cross product.
      int buf_size = BUFFER_SIZE[i];
      doRun(new PrintWriter(System.out), entries, 1, 0, block_size, buf_size, false);
      doRun(new PrintWriter(System.out), entries, 1, 0, block_size, buf_size, true);
      System.out.println("----------------------------------------------------------------------------------------------------------\n");
      doRun(new PrintWriter(System.out), entries, 1, 1, block_size, buf_size, false);
      doRun(new PrintWriter(System.out), entries, 1, 1, block_size, buf_size, true);
      System.out.println("----------------------------------------------------------------------------------------------------------\n");
      doRun(new PrintWriter(System.out), entries, 1, 2, block_size, buf_size, false);
      doRun(new PrintWriter(System.out), entries, 1, 2, block_size, buf_size, true);
    }
  }
	
  /**
   * Any exception from a workload, including a failed read check, skips the rest of this
   * configuration and its whole table, because the matrix is printed only after all eight rows
   * succeed.
   */
  private void doRun(PrintWriter pw, List <Entry> entries, int test, int version, int blockSize, int bufferSize, boolean compress) {
    try {
      Matrix matrix = new Matrix();
      matrix.addColumn("Time (ms)", new Double[0]);
      matrix.addColumn("Pages", new Double[0]);
      matrix.addColumn("Brutto (MB)", new Double[0]);
      matrix.addColumn("Payload (B)", new Double[0]);
      matrix.addColumn("Spare (B)", new Double[0]);
      matrix.addColumn("Utilization (%)", new Double[0]);
      matrix.addColumn("Buf. hits", new Double[0]);
      matrix.addColumn("Buf. faults", new Double[0]);
      matrix.addColumn("Min LCPL", new Double[0]);
      matrix.addColumn("Max LCPL", new Double[0]);
      matrix.addColumn("Avg LCPL", new Double[0]);
      matrix.addColumn("#P LCPL>0", new Double[0]);
      // Static setting read when pages are created, so it must be set before any Sys below is
      // constructed.
      PageContextFactory.type = version;
      pw.println(String.format("Version %s %s and page size %s and buffer size %s (= %s bytes = %s MB)", 
          version, compress ? "with compression" : "without compression", blockSize, bufferSize, blockSize * bufferSize, blockSize*bufferSize/(1024*1024)));
      List <Entry> entriesRND = new ArrayList <Entry>(entries);
      // Fixed seed, so the random order is identical across versions, block sizes and runs, and
      // results stay comparable.
      Collections.shuffle(entriesRND, new Random(123456789l));
      List <Entry> entriesDESC = new ArrayList <Entry>(entries);
      Collections.reverse(entriesDESC);
      Sys sys;
      // Each workload gets its own Sys, with a fresh buffer, log and index root, so no row
      // inherits pages or counters from the row before.
      sys = new Sys(blockSize, bufferSize, compress);
      matrix.addRow("Load (no log)", sys.loadWithLoad(entries));
      sys.shutdown(); sys = null; freeMemory();
      sys = new Sys(blockSize, bufferSize, compress);
      matrix.addRow("Load (log)", sys.loadWithBulk(entries));
      sys.shutdown(); sys = null; freeMemory();
      sys = new Sys(blockSize, bufferSize, compress);
      matrix.addRow("Insert (ASC)", sys.loadWithInsert(entries));
      sys.shutdown(); sys = null; freeMemory();
      sys = new Sys(blockSize, bufferSize, compress);
      matrix.addRow("Insert (DESC)", sys.loadWithInsert(entriesDESC));
      sys.shutdown(); sys = null; freeMemory();
      sys = new Sys(blockSize, bufferSize, compress);
      matrix.addRow("Insert (RND)", sys.loadWithInsert(entriesRND));
      sys.shutdown(); sys = null; freeMemory();
      sys = new Sys(blockSize, bufferSize, compress);
      // Read rows first fill the index with a load whose statistics are discarded; readKeys then
      // clears the buffer and resets counters, so only the reads are timed.
      sys.loadWithLoad(entries);
      matrix.addRow("Read (ASC)", sys.readKeys(entries));
      sys.shutdown(); sys = null; freeMemory();
      sys = new Sys(blockSize, bufferSize, compress);
      sys.loadWithLoad(entries);
      matrix.addRow("Read (DESC)", sys.readKeys(entriesDESC));
      sys.shutdown(); sys = null; freeMemory();
      sys = new Sys(blockSize, bufferSize, compress);
      sys.loadWithLoad(entries);
      matrix.addRow("Read (RND)", sys.readKeys(entriesRND));
      sys.shutdown(); sys = null; freeMemory();
      pw.println(matrix.dump(NumberFormat.getInstance(), "\t"));
      pw.flush();
    } catch (XTCexception e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
	
  protected ArrayList <Entry> generateEntries(int max, int duplicates) throws Exception {
    ArrayList <Entry> entries = new ArrayList <PageBenchmark.Entry>();
    RecordGenerator rg = new ElementlessRecordGenerator();
    // The parser fills rg with records; each record's DeweyID bytes become the key and its record
    // bytes the value.
    DocumentProcessor.processDocument(4711, file, rg);
    List <RecordGenerator.Record> records = rg.getRecords();
    int count = 0;
    for (RecordGenerator.Record record : records) {
      entries.add(new Entry(record.deweyID.toBytes(), record.record));
      // With max == -1 the short-circuit skips the increment, so the loop never stops early and
      // takes every record.
      if (max != -1 && ++count == max) break;
    }
    return entries;
  }
	
  /**
   * Produces number entries that share entry's key, with values one higher each time: a value of 5
   * and number 3 give 6, 7 and 8.
   */
  protected ArrayList <Entry> generateDuplicates(Entry entry, int number) {
    ArrayList <Entry> entries = new ArrayList <PageBenchmark.Entry>();	
    int value = XTCcalc.getInt(entry.value);
    for (int i = 1; i <= number; ++i) {
      ++value;
      byte[] newValue = XTCcalc.getBytes(value);
      entries.add(new Entry(entry.key, newValue));
    }
    return entries;
  }
	
  /**
   * Asks for a collection and waits one second between workloads, so garbage from the previous Sys
   * is less likely to be collected during the next timed run.
   */
  protected void freeMemory() {
    System.gc();
    try {
      Thread.currentThread().sleep(1000);
    } catch (InterruptedException e) {}
  }

  /**
   * One key/value pair fed to the index; both arrays are kept as given, so callers must not change
   * them afterwards.
   */
  protected final class Entry {
    private final byte[] key, value;
    Entry(byte[] k, byte[] v) {
      key = k; value = v;
    }
    public boolean equals(Object obj) {
      // Keys are compared with the DeweyID field type and values with the record field type, not
      // byte by byte.
      return obj instanceof Entry ? FieldType.DEWEYID.compare(((Entry) obj).key, key) == 0 && FieldType.ELELMENTLESS_RECORD.compare(((Entry) obj).value, value) == 0 : false;
    }
    public int hashCode() {
      // Hashes only the key's string form, so entries with equal keys and different values share a
      // bucket, which stays consistent with equals.
      return FieldType.DEWEYID.valueToString(key).hashCode();
    }
  }

  private static class Sys {

    protected static final String  CONTAINER_NAME = PageBenchmark.class.getSimpleName() + ".cnt"; 
    protected static final int     CONTAINER_NO = 8;
    protected static final int     EXTEND_SIZE = 300;
    protected static final int     INITIAL_SIZE = 20;
    protected static final int     NUMBER_OF_DUPLICATES = 10;
		
    protected XTCtaMgr taMgr;
    protected BPlusIndex bmt;
    protected PageID root;
    protected Buffer buffer;
    protected Random rand;
    protected BufferManager bufferMgrImpl;
		
    /**
     * Hit and fault counts are read before the traversal, so the traversal's own page accesses do
     * not count toward the workload.
     */
    private Double[] stats(double t) throws IndexAccessException, TransactionException {
      int hits = buffer.getBufferHitCount();
      int faults = buffer.getBufferFaultCount();
      XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
      SizeCounterVisitor visitor = new SizeCounterVisitor();
      bmt.traverse(transaction, root, visitor);
      transaction.commit();
      // Gross size is index pages times page size; utilization is payload over that, given as a
      // fraction: 100 pages of 4096 bytes give 409600, and 307200 bytes of payload give 0.75.
      long brutto = visitor.getIndexPageCount() * buffer.getPageSize();
      return new Double[] {t, (double) visitor.getIndexPageCount(), 
          (double) brutto / (1024.0 * 1024.0), (double) visitor.getIndexSize(), 
          (double) visitor.getSpareSize(), 
          (double) visitor.getIndexSize() / (double) (brutto), (double) hits, 
          (double) faults, (double) visitor.getMinCPL(), 
          (double) visitor.getMaxCPL(), visitor.getAvgCPL(),
          (double) visitor.getCountNonZeroCPL()
      };
    }

    /**
     * Inserts each entry separately from the root in one serializable transaction; the elapsed
     * time covers the commit but not stats.
     */
    protected Double[] loadWithInsert(List <Entry> entries) throws IndexAccessException, IndexOperationException, TransactionException, BufferException { 
      // Clearing the buffer and resetting its counters makes each workload start cold, with hits
      // and faults counted only for this run.
      buffer.clear();
      buffer.resetCounters();
      long time = System.currentTimeMillis();
      XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
      int count = 0;
      for (Entry entry : entries) {
        bmt.insert(transaction, root, entry.key, entry.value);
      }
      transaction.commit();
      return stats(System.currentTimeMillis() - time);
    }
		
    protected Double[] loadWithLoad(List <Entry> entries) throws IndexAccessException, IndexOperationException, BufferException,	TransactionException { 
      buffer.clear();
      buffer.resetCounters();
      long time = System.currentTimeMillis();
      XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
      // Opens an iterator at the first position in LOAD mode (doRun labels this row unlogged) and
      // appends through it instead of searching from the root per entry.
      IndexIterator t = bmt.open(transaction, root, SearchMode.FIRST, null, null, OpenMode.LOAD);
      for (Entry entry : entries) {
        t.insert(entry.key, entry.value);
        // Advances past the entry just inserted, so the next insert lands after it.
        t.next();
      }
      t.close();
      transaction.commit();
      return stats(System.currentTimeMillis() - time);
    }

    protected Double[] loadWithBulk(List <Entry> entries) throws IndexAccessException, IndexOperationException, BufferException,	TransactionException {
      buffer.clear();
      buffer.resetCounters();
      long time = System.currentTimeMillis();
      XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
      // Same as loadWithLoad but in BULK mode, which doRun labels as the logged load.
      IndexIterator t = bmt.open(transaction, root, SearchMode.FIRST, null, null, OpenMode.BULK);
      for (Entry entry : entries) {
        t.insert(entry.key, entry.value);
        t.next();
      }
      t.close();
      transaction.commit();
      return stats(System.currentTimeMillis() - time);
    }

    public Double[] readKeys(List <Entry> entries) throws IndexAccessException, IndexOperationException, TransactionException, BufferException { 
      buffer.clear();
      buffer.resetCounters();
      long time = System.currentTimeMillis();
      XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
      int count = 1;
      for (Entry entry : entries) {
        byte[] value = bmt.read(transaction, root, entry.key);
        // Each stored value must match byte for byte; a missing or differing value throws and ends
        // the whole doRun configuration.
        if (value == null || !Arrays.equals(value, entry.value)) {
          throw new RuntimeException(String.format("Read returned invalid value %s instead of %s for key %s.", 
              value == null ? null : Arrays.toString(value), Arrays.toString(entry.value), Arrays.toString(entry.key)));
        }
      }
      transaction.commit();
      return stats(System.currentTimeMillis() - time);
    }

    /**
     * Builds one isolated index: the log opens first, because the buffer and transaction managers
     * are built on it; then the container buffer is created and an empty index root is made in its
     * own transaction.
     */
    Sys(int blockSize, int maxBufferSize, boolean compression) throws XTCexception, BufferException, IndexAccessException, TransactionException {
      final String logDirectory = Config.getString("xtc.server.taSvc.taMgr.logDirectory"); 
      final String logBasename = Config.getString("xtc.server.taSvc.taMgr.logBasename"); 
      // The configured segment size is multiplied by 1024 before it reaches DefaultLog.
      final long logSize = Config.getLong("xtc.server.taSvc.taMgr.logSegmentSize") * 1024L;
      Log log = new DefaultLog(logDirectory, logBasename, logSize);
      log.open();
      bufferMgrImpl = new BufferManagerImpl(log);
      taMgr = new TaMgrImpl(log, bufferMgrImpl);
      bufferMgrImpl.createBuffer(maxBufferSize, blockSize, CONTAINER_NO, CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);
      buffer = bufferMgrImpl.getBufferForContainer(CONTAINER_NO);
      bmt = new BPlusIndex(bufferMgrImpl);
      XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
      // Keys use the DeweyID field type and values the record field type, matching how Entry
      // compares them; compression comes from doRun.
      root = bmt.createIndex(transaction, CONTAINER_NO, FieldType.DEWEYID, FieldType.ELELMENTLESS_RECORD, true, compression);
      transaction.commit();
    }
		
    /**
     * Stops the transaction manager before the buffer manager, then closes the log and clears it,
     * so the next Sys starts from an empty log.
     */
    void shutdown() throws TransactionException, BufferException {
      taMgr.shutdown();
      bufferMgrImpl.shutdown();
      taMgr.getLog().close();
      taMgr.getLog().clear();
    }
  
  }
  
}
