/*
 * Replays a page-reference trace against a buffer, in a mode taken from inherited Replayer fields.
 * In init mode it scans the trace for statistics and the highest page number, then creates the
 * container file and allocates the pages. In work mode it reopens that container and fixes each
 * traced page, reading or writing one byte. Each trace line is "op,page", with op 0 a read and op
 * 1 a write. Work mode enables AddOnDealer with a host and port from Config and brackets the
 * replay with stageStart and stageEnd. Init must run on the same trace before work.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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
import xtc.server.util.Config;
import xtc.server.util.StrUtil;

public class XReplayer extends Replayer{

	/**
	 * Any exception escaping init or work, including parse failures, prints its stack trace and
	 * ends the JVM with status 1.
	 */
	@Override
	public void run() {
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader(fileName));
			if (mode == Mode.INIT) {
				init(br);
			} else {
				work(br);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * LogException and XTCexception are printed and swallowed here; BufferException passes on to
	 * run.
	 */
	@Override
	void init(BufferedReader br) throws BufferException {
		try {
			initImpl(br);
		} catch (LogException e) {
			e.printStackTrace();
		} catch (XTCexception e) {
			e.printStackTrace();
		}
	}

	void initImpl(BufferedReader br) throws XTCexception, BufferException, LogException {
		
		long time = System.currentTimeMillis();
		
		String line = null;
		// counter1 counts every op other than 0 (reported as updates) and counter2 counts op 0
		// (reads).
		int maxPageNumber = -1, minPageNumber = -1, counter1 = 0, counter2 = 0;
		
		Set<Integer> pageSet = new HashSet<Integer>();
		
		try {
			while ((line = br.readLine()) != null) {
				// The op is the text before the first comma and the page number is everything
				// after it. A line without a comma makes substring throw, and run then exits.
				int op = Integer.parseInt(line.substring(0, line.indexOf(",")));
				
				pageSet.add(Integer.parseInt(line.substring(line.indexOf(",") + 1)));

				if (op == 0)
					counter2++;
				else
					counter1++;
			}
			
			// An empty trace leaves pageSet empty, and Collections.min then throws
			// NoSuchElementException.
			minPageNumber = Collections.min(pageSet);
			maxPageNumber = Collections.max(pageSet);
			System.out.println(StrUtil.formatKeyValue("number of page requests", counter1 + counter2));
			System.out.println(StrUtil.formatKeyValue("number of distinct pages", pageSet.size()));
			System.out.println(StrUtil.formatKeyValue("min page number", minPageNumber));
			System.out.println(StrUtil.formatKeyValue("max page number", maxPageNumber));
			System.out.println(StrUtil.formatKeyValue("number of reads", counter2));
			System.out.println(StrUtil.formatKeyValue("number of updates", counter1));
			// e.g. 300 updates and 700 reads print 0.3.
			System.out.println(StrUtil.formatKeyValue("update percentage", (double)counter1 / (counter1 + counter2)));
			
		} catch (NumberFormatException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		TaMgrMockup tamgr = new TaMgrMockup();
		BufferManager bufMgr = new BufferManagerImpl(tamgr.getLog());
		// Initial and maximum container size are both rounded up from the highest page by
		// getContainerInitSize.
		bufMgr.createBuffer(bufferSize, pageSize, 0, getCntFileName(), getContainerInitSize(maxPageNumber), getContainerInitSize(maxPageNumber));
		XTCtransaction ta = tamgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		Buffer buf = bufMgr.getBufferForContainer(0);
		// Allocates pages 0 to maxPageNumber + 2 so that the +2 shift in workImpl still lands on
		// allocated pages; e.g. a maximum of 5000 allocates 5003 pages.
		for (int i = 0; i <= maxPageNumber + 2; i++) {
			PageHandle pageH;
			pageH = buf.allocatePage(ta);
			buf.unfixPage(pageH);
		}
		
		buf.clear();
		buf.shutdown(false);
		System.out.format("time used for initialization: %s%n", (System.currentTimeMillis() - time));
		
	}

	/**
	 * The container file path is storeRoot itself.
	 */
	protected String getCntFileName() {
		return storeRoot;
	}
	
	@Override
	protected int getContainerInitSize(int page_number) {
		return (page_number/1024 + 1) * 1024;
	}

	@Override
	void work(BufferedReader br) throws BufferException {
		try {
			workImpl(br);
		} catch (LogException e) {
			e.printStackTrace();
		} catch (XTCexception e) {
			e.printStackTrace();
		}
	}

	void workImpl(BufferedReader br) throws BufferException, XTCexception, LogException {
		
		TaMgrMockup tamgr = new TaMgrMockup();

		BufferManager bufMgr = new BufferManagerImpl(tamgr.getLog());
		bufMgr.startBuffer(bufferSize, 0, getCntFileName());

		Buffer buf = bufMgr.getBufferForContainer(0);

		XTCtransaction ta = tamgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		
		// Timing starts after the buffer is open, so buffer startup is excluded but AddOnDealer
		// setup is included.
		long time = System.currentTimeMillis();
		
		String line = null;
		
		String serverName = Config.getString("xtc.server.sam.host");
		int port = Config.getInteger("xtc.server.sam.port");
		AddOnDealer.getInstance().enableSamCC(serverName, port);
		AddOnDealer.getInstance().stageStart();
		
		try {
			while ((line = br.readLine()) != null) {
				int op = Integer.parseInt(line.substring(0, line.indexOf(",")));
				int pageID = Integer.parseInt(line.substring(line.indexOf(",") + 1));
				// Shifted by 2 to match initImpl's allocation, so trace page 0 maps to container
				// page 2.
				pageID += 2;
				
				// Lines whose op is neither 0 nor 1 are skipped here, although initImpl counted
				// them as updates.
				if (op != 0 && op != 1)
					continue;
				
				PageHandle pageH;
				pageH = buf.fixPage(ta, new PageID(0, pageID));

				if (op == 0) {
					pageH.readByte(0);
				} else if (op == 1) {
					pageH.writeByte(pageSize / 2, (byte)1);
				}
				buf.unfixPage(pageH);
			}
			
			// clearBuffer is an inherited flag; when it is set, the buffer is cleared before
			// shutdown.
			if (clearBuffer)
				buf.clear();
			
			buf.shutdown(false);
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		AddOnDealer.getInstance().stageEnd();
		System.out.format("time used: %s ms %n",
				(System.currentTimeMillis() - time));
		
	}
}
