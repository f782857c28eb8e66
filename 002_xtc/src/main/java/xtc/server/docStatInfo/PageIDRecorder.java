/*
 * Keeps the page ID of a B+ index in a small text file per name, so the same index can be found
 * again in later runs. getIndexLocation reads the file's first line, parses it as a page ID and
 * tests it by opening the index. If that open fails, or the file is absent and creation is
 * requested, createNewIndex allocates a new index and writes its page ID to the file. Other
 * failures give null.
 */
package xtc.server.docStatInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

// Utility class for storing PageIDs to the file system
public class PageIDRecorder {
	
	/**
	 * File names are appended directly to this prefix, so it must end with a separator; a name "x"
	 * maps to baseDir followed by "x.dat".
	 */
	public static final String baseDir = "/home/exampleuser/Work/Research/XTC/PageIDs/"; 
	
	public static PageID getIndexLocation (XTCtransaction transaction, BufferManager bm, String filename, boolean create) {
		File file = new File(PageIDRecorder.baseDir + filename + ".dat");
		DBServices.debugStatic(PageIDRecorder.class, "Trying to locate index PageID in file " + file.getPath());
		
		if (file.exists()) {
			try {
				BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
				String pageID = bufferedReader.readLine();
				bufferedReader.close();
				
				DBServices.debugStatic(PageIDRecorder.class, "Located. PageID is " + pageID);
				
				PageID result = PageID.fromString(pageID);
				
				// Check if PageID is ok
				IndexIterator iterator = null;
				// Opening and at once closing the iterator only tests that the stored page ID
				// still refers to an index that can be opened.
				try {
					iterator = (new BPlusIndex(bm)).open(transaction, result, SearchMode.FIRST, null, null, OpenMode.UPDATE);
					iterator.close();
					return result;
				} catch (IndexAccessException e) {
					DBServices.debugStatic(PageIDRecorder.class, "PageID is not valid. Creating new index");
					if (iterator != null)
						iterator.close();
					return createNewIndex (transaction, file, bm);
				}
			} catch (Exception e) {
				// A failure while reading or parsing the file gives null instead of a new index.
				return null;
			}
		}
		// index does not yet exist
		else {
			if (create) {
				DBServices.debugStatic(PageIDRecorder.class, "Allocating new index and storing to file");
				return createNewIndex (transaction, file, bm);
			}
			else {
				DBServices.debugStatic(PageIDRecorder.class, "PageID was not found and creation is disabled. Returning null.");
				return null;
			}
		}
	}
	
	private static PageID createNewIndex (XTCtransaction transaction, File file, BufferManager bm) {
		try {
			Index index = new BPlusIndex(bm);
			// create new index
			if (file.exists())
				file.delete();
			// The file is recreated empty before the index is made, so any stale page ID in it is
			// discarded.
			file.createNewFile();
			
			PageID indexLocation = index.createIndex(transaction, -1, FieldType.BYTEARRAY, FieldType.BYTEARRAY, true);
			
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(indexLocation.toString());
			writer.flush();
			writer.close();
			DBServices.debugStatic(PageIDRecorder.class, "Generated PageID is " + indexLocation.toString());
			return indexLocation;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
