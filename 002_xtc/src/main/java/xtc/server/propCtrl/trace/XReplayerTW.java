/*
 * Variant of XReplayer for traces of sector requests. Each line holds an op letter (R or W), a
 * starting sector and a sector count, separated by spaces. Both modes turn each request into a run
 * of consecutive pages, with 512-byte sectors. Init mode finds the highest page to size and fill
 * the container. Work mode fixes every page of each request, shifted by 2, reads or writes one
 * byte, and counts page reads and writes. Malformed lines are reported on standard error and
 * skipped rather than ending the run.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.IOException;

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

public class XReplayerTW extends XReplayer {
	
	/**
	 * Sectors per page is pageSize / SECTOR_SIZE, e.g. 8 for 4096-byte pages.
	 */
	private static final int SECTOR_SIZE = 512;
	
	@Override
	void initImpl(BufferedReader br) throws XTCexception, BufferException, LogException {
		
		String line;
		int maxPageNumber = 0;
		int minPageNumber = Integer.MAX_VALUE;
		
		int sectorsPerPage = pageSize / SECTOR_SIZE;

		try {
			while ((line = br.readLine()) != null) {
				try {
					
					// The start sector lies between the first and last spaces and the count after
					// the last space; the op letter before the first space is not read during
					// init.
					int sector_lbn = Integer.parseInt(line.substring(line.indexOf(" ") + 1, line.lastIndexOf(" ")));
					int size = Integer.parseInt(line.substring(line.lastIndexOf(" ") + 1));
					
					// e.g. with 8 sectors per page, sector 20 with count 10 gives start page 2.
					// The count gives 10/8 = 1 page plus 1 for the remainder, so the end page is 2
					// + 2 - 1 = 3.
					int start_page = sector_lbn / sectorsPerPage;
					int end_page = size / sectorsPerPage;
					if ((size % sectorsPerPage) > 0)
						end_page += 1;
					
					// Turns the page count into the index of the last page, inclusive.
					end_page += start_page - 1;
					
					if (maxPageNumber < end_page)
						maxPageNumber = end_page;
					// minPageNumber is only printed; allocation always starts at page 0.
					if (minPageNumber > start_page)
						minPageNumber = start_page;			
					
				} catch (NumberFormatException e) {
					// A line whose numbers fail to parse is reported and ignored for sizing.
					System.err.println(e.getMessage());
				}
			}
			
			// If no line parses, this prints Integer.MAX_VALUE as min and 0 as max.
			System.out.format("min: %s, max: %s %n", minPageNumber, maxPageNumber);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		TaMgrMockup tamgr = new TaMgrMockup();
		BufferManager bufMgr = new BufferManagerImpl(tamgr.getLog());
		bufMgr.createBuffer(bufferSize, pageSize, 0, getCntFileName(), getContainerInitSize(maxPageNumber), getContainerInitSize(maxPageNumber));
		XTCtransaction ta = tamgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		Buffer buf = bufMgr.getBufferForContainer(0);
		// Allocates pages 0 to maxPageNumber + 2, the last page reached after the +2 shift in
		// workImpl.
		for (int i = 0; i <= maxPageNumber + 2; i++) {
			PageHandle pageH;
			pageH = buf.allocatePage(ta);
			buf.unfixPage(pageH);
		}
		
		buf.clear();
		buf.shutdown(false);
	}
	
	@Override
	void workImpl(BufferedReader br) throws BufferException, XTCexception, LogException {
		
		TaMgrMockup tamgr = new TaMgrMockup();

		BufferManager bufMgr = new BufferManagerImpl(tamgr.getLog());
		bufMgr.startBuffer(bufferSize, 0, getCntFileName());

		Buffer buf = bufMgr.getBufferForContainer(0);

		XTCtransaction ta = tamgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		
		long time = System.currentTimeMillis();
		
		String line;
		int pageReadCnt = 0, pageWriteCnt = 0;
		
		String serverName = Config.getString("xtc.server.sam.host");
		int port = Config.getInteger("xtc.server.sam.port");
		AddOnDealer.getInstance().enableSamCC(serverName, port);
		AddOnDealer.getInstance().stageStart();
		
		try {
			
			// Declared outside the try so the catch can report the page reached when a line fails.
			int start_page, end_page, page;
			int sectorsPerPage = pageSize / SECTOR_SIZE;
			int counter = 0;
			
			while ((line = br.readLine()) != null) {
				int sector_lbn = 0, size = 0;
				// Reset for each line, so an error report shows only this line's values.
				start_page = end_page = page = 0;
				try {
					
					sector_lbn = Integer.parseInt(line.substring(line.indexOf(" ") + 1, line.lastIndexOf(" ")));
					size = Integer.parseInt(line.substring(line.lastIndexOf(" ") + 1));
					
					// The +2 shift matches the allocation in initImpl; e.g. sector 20 with 8
					// sectors per page maps to page 4.
					start_page = sector_lbn / sectorsPerPage + 2;
					end_page = size / sectorsPerPage;
					if ((size % sectorsPerPage) > 0)
						end_page += 1;
					
					end_page += start_page - 1;
					
					char op = line.charAt(0);
					
					// The op letter is checked only after both numbers parse; an unknown op skips
					// the line without counting it.
					if (!(op == 'R' || op == 'W')) {
						System.err.println("unknown op");
						continue;
					}
					
					for (page = start_page; page <= end_page; page++) {
						PageHandle pageH = buf.fixPage(ta, new PageID(
								0, page));
						if (op == 'R') {
							pageH.readByte(0);
							pageReadCnt++;
						} else {
							// Writes go to the middle byte of the page, reads to byte 0.
							pageH.writeByte(pageSize / 2, (byte) 1);
							pageWriteCnt++;
						}
						buf.unfixPage(pageH);
					}
					// Counts only fully processed lines, so an error report gives how many lines
					// succeeded before the failing one.
					counter++;
				} catch (NumberFormatException e) {
					System.err.println(e.getMessage());
				} catch (Throwable e) {
					System.err.format("error processing line %s: %s%n", counter, line);
					System.err.format("sector start: %s, sector count: %s, page start: %s, page end: %s, page no.: %s%n", sector_lbn, size, start_page, end_page, page);
					e.printStackTrace();
				}
			}
			
			if (clearBuffer)
				buf.clear();
			
			buf.shutdown(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		AddOnDealer.getInstance().stageEnd();
		System.out.format("page read cnt: %s, page write cnt: %s %n", pageReadCnt, pageWriteCnt); 
		System.out.format("time used: %s ms %n",
				(System.currentTimeMillis() - time));
	}
}
