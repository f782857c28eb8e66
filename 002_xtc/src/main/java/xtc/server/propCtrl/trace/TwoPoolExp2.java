/*
 * Measures buffer hit and fault ratios for a two-pool reference pattern over a range of buffer
 * sizes. runTests first fixes each page's access type in refTypes and builds two reference
 * strings. init then creates and fills the container file, but only if that file does not exist
 * yet. doTests reopens the container for every size in bufferSizes. Each size gets a warm-up
 * replay of the short string, whose counters are discarded, and then a measured replay of the
 * longer one. One Random drives both the reference strings and the write choices, so a seeded
 * Random repeats the same workload.
 */
package xtc.server.propCtrl.trace;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import xtc.server.XTCexception;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.log.LogException;

public class TwoPoolExp2 {
	
	private static final String CONTAINER_FILENAME = "/media/ramdisk/" + TwoPoolExp2.class.getSimpleName() + ".cnt";
	public static final int START_PAGE_NUMBER = 2;
	
	private final static int CONTAINER_NO = 0;
	private final static int PAGE_SIZE = 4096;
	private final static int BUFFER_SIZE = 1024;
	
	/**
	 * Frame counts passed to startBuffer, tested in this order, each with a freshly started
	 * buffer.
	 */
	int[] bufferSizes = {60, 80, 100, 120, 140, 160, 180, 200, 250, 300, 350, 400, 450};
	
	/**
	 * Pool 1 is pages 0..99 and pool 2 is pages 100..10099; since every other reference goes to
	 * pool 1, each of its 100 pages is referenced far more often than a pool-2 page.
	 */
	int p1Size = 100;
	int p2Size = 10000;
	
	Random random;
	double writePtage;
	/**
	 * True if references to that page write, false if they read; filled by generateRefTypes and
	 * read by doTest for each reference.
	 */
	Map<Integer, Boolean> refTypes = new HashMap<Integer, Boolean>(); 
	
	/**
	 * 10100; init allocates pages 0 through maxPageNumber + START_PAGE_NUMBER, which covers every
	 * referenced page number, at most 10099.
	 */
	private int maxPageNumber = p1Size + p2Size;
	
	public TwoPoolExp2(Random random, double writePtage) {
		this.random = random;
		this.writePtage = writePtage;
	}
	
	public void runTests() {
		generateRefTypes(p1Size, p2Size, writePtage);
		// A 1000-reference warm-up string and a 3000-reference measured string, built once so
		// every buffer size replays the same sequences.
		int[] refs = generateRefs(p1Size * 10, p1Size, p2Size);
		int[] moreRefs = generateRefs(p1Size * 30, p1Size, p2Size);
		
		init();
		for (int i = 0; i < bufferSizes.length; i++) {
			doTests(bufferSizes[i], refs, moreRefs);
		}
	}
	
	void init() {
		try {
			
			
			// An existing container file is reused as is, without checking its size.
			if (new File(CONTAINER_FILENAME).exists())
				return;
			
			long time = System.currentTimeMillis();
			
			TaMgrMockup tamgr = new TaMgrMockup();
			
			BufferManager bufMgr = new BufferManagerImpl(tamgr.getLog());
			// Initial and maximum container size are both 10103 pages, the number the loop below
			// allocates.
			bufMgr.createBuffer(BUFFER_SIZE, PAGE_SIZE, CONTAINER_NO, CONTAINER_FILENAME, maxPageNumber + START_PAGE_NUMBER + 1, maxPageNumber + START_PAGE_NUMBER + 1);
			XTCtransaction ta = tamgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
			Buffer buf = bufMgr.getBufferForContainer(CONTAINER_NO);
			// Allocates and unfixes pages 0 to 10102 in order, so each page later requested by
			// fixPage already exists in the container.
			for (int i = 0; i <= maxPageNumber + START_PAGE_NUMBER; i++) {
				PageHandle pageH;
				pageH = buf.allocatePage(ta);
				buf.unfixPage(pageH);
			}
			buf.clear();
			buf.shutdown(false);
			System.out.format("time used for initialization: %s%n", (System.currentTimeMillis() - time));
		} catch (LogException e) {
			e.printStackTrace();
		} catch (BufferException e) {
			e.printStackTrace();
		} catch (XTCexception e) {
			e.printStackTrace();
		}
	}
	

	private void doTests(int bufferSize, int[] refs, int[] moreRefs) {
		System.out.println("***** bufferSize: " + bufferSize);
		try {
			TaMgrMockup tamgr = new TaMgrMockup();
			
			BufferManager bufMgr = new BufferManagerImpl(tamgr.getLog());
			// startBuffer opens the existing container rather than creating one, so init must have
			// run first.
			bufMgr.startBuffer(bufferSize, CONTAINER_NO, CONTAINER_FILENAME);
			
			Buffer buf = bufMgr.getBufferForContainer(CONTAINER_NO);
			
			XTCtransaction ta = tamgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
			
			//warm-up
			doTest(buf, refs, false, ta);
			
			//real test
			doTest(buf, moreRefs, true, ta);
			
			buf.shutdown(false);
		} catch (LogException e) {
			e.printStackTrace();
		} catch (BufferException e) {
			e.printStackTrace();
		} catch (XTCexception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The elapsed time runs from the start of the loop to the output call. Counters are reset
	 * afterwards, so the warm-up's hits and faults never reach the measured output.
	 */
	private void doTest(Buffer buf, int[] refs, boolean doOutput, XTCtransaction ta) {
		long time;
		
		time  = System.nanoTime();
		
		for (int i = 0; i < refs.length; i++) {
			try {
				PageID pageID = new PageID(CONTAINER_NO, refs[i]);
				PageHandle pageH = buf.fixPage(ta, pageID);
				
				//process page, simulate read and write ops
				if (!refTypes.get(refs[i]))
					pageH.readByte(0);
				else {
					pageH.writeByte(PAGE_SIZE / 2, (byte)1);
				}
				
				buf.unfixPage(pageH);
			} catch (BufferException e) {
				e.printStackTrace();
			}
		}
		
		if (doOutput)
			output(buf, time);
		
		buf.resetCounters();
		System.gc();
	}

	private void output(Buffer buffer, long time) {
		// Each ratio divides by the total number of fixes; e.g. 2400 hits and 600 faults print
		// 0.800 and 0.200.
		System.out.format("hit-ratio: %.3f%n", (double)buffer.getBufferHitCount()/(buffer.getBufferFaultCount() + buffer.getBufferHitCount()));
		System.out.format("miss-ratio: %.3f%n", (double)buffer.getBufferFaultCount()/(buffer.getBufferFaultCount() + buffer.getBufferHitCount()));
		System.out.format("hit count: %s%n", buffer.getBufferHitCount());
		System.out.format("fault count: %s%n", buffer.getBufferFaultCount());
		// Nanoseconds divided by 1000000 give whole milliseconds, truncated.
		System.out.format("time used: %s ms %n", (System.nanoTime() - time) / 1000000);
		System.out.println();
	}
	
	/**
	 * Even indices draw uniformly from pool 1 (0 to p1Size-1) and odd indices from pool 2 (p1Size
	 * to p1Size+p2Size-1). With the default sizes, half of all references go to about 1 percent of
	 * the pages.
	 */
	int[] generateRefs(int refNum, int p1Size, int p2Size) {
		int[] refs = new int[refNum];
		for (int i = 0; i < refs.length; i++) {
			refs[i] = i % 2 == 0 ? random.nextInt(p1Size) : p1Size + random.nextInt(p2Size);
		}
		return refs;
	}

	/**
	 * Pool-1 pages are always reads. Each pool-2 page becomes a write page with probability
	 * writePtage; e.g. 0.2 marks about 2000 of the 10000.
	 */
	void generateRefTypes(int p1Size, int p2Size, double writePtage) {
		for (int i = 0; i < (p1Size + p2Size) ; i++) {
			if (i < p1Size)
				refTypes.put(i, false);
			else
				refTypes.put(i, random.nextDouble() < writePtage);
		}
	}
	
}
