package xtc.server.docStatInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.metaData.Locator;
import xtc.server.metaData.masterDocument.Statistics;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

// Class providing static methods to write and read serialized objects to or from an index
public abstract class IndexStorer {
	/**
	 * Maximum bytes per index entry. Larger payloads are split across consecutive entries.
	 */
	public static final int PAYLOAD_SIZE = 2700;
	
	// flag to put in front of content of a index entry
	private static final byte STANDARD_PREFIX = 0x00;
	
	// Return an enabled iterator that can be used to write serialized content to; create a
	// new index if necessary
	public static IndexIterator getIterator (XTCtransaction transaction, BufferManager bufferManager, PageID index) throws IndexAccessException {
		Index thisIndex = new BPlusIndex(bufferManager); 
		
		// A null location means "not stored yet": a new index keyed by DEWEYID is created, and the
		// iterator opens at its first entry.
		if (index == null) {
			// create new index
			index = thisIndex.createIndex(transaction, -1, FieldType.DEWEYID, FieldType.BYTEARRAY, true);
			DBServices.debugStatic(IndexStorer.class, "Created new index in PageID " + index.toString());
		}
		DBServices.debugStatic(IndexStorer.class, "Openning index in PageID " + index.toString());
		return thisIndex.open(transaction, index, SearchMode.FIRST, null, null, OpenMode.UPDATE);
	}
	
	// Return the page ID of the page that stores the data for the specified document
	public static PageID getStatPageForDocument (XTCtransaction transaction, DBServices dbServices, Locator docRef) throws XTCexception {
		Statistics statistics = docRef.getStatistics(transaction);
		PageID pageID = statistics.getDescriptorPageID();
		// create new index (root) page, if necessary
		if (pageID == null) {
			try {
				Index idDoc = new BPlusIndex(dbServices.getBufferManager());
				pageID = idDoc.createIndex(transaction, -1, FieldType.BYTEARRAY, FieldType.BYTEARRAY, true);
				statistics.setDescriptorPageID(pageID);
				statistics.persist(transaction);
			} catch (IndexAccessException e) {
				throw new XTCexception(e);
			}
		}
		return pageID;
	}
	
	// write content to the given iterator
	public static void write (byte[] content, XTCtransaction transaction, IndexIterator writeLocation) throws IndexAccessException, IOException {
		// Split data up in the desired size
		int noOfChunks = content.length/PAYLOAD_SIZE;
		// Rounds up, for example 6000 bytes gives 2 full chunks plus 600 bytes, so 3 chunks. Empty
		// content writes nothing.
		if (content.length % PAYLOAD_SIZE > 0)
			noOfChunks++;
		
		for (int i=0; i < noOfChunks; i++) {
			// copyOfRange pads past the end with zeros, so the last chunk is always PAYLOAD_SIZE
			// bytes and read() returns trailing zero padding after the serialized data.
			byte[] tempData = Arrays.copyOfRange(content, i*PAYLOAD_SIZE, ((i+1)*PAYLOAD_SIZE));
			
			// get proper key 
			ByteArrayOutputStream keyOS = new ByteArrayOutputStream();
			keyOS.write(STANDARD_PREFIX);
			// The key is a prefix byte followed by the chunk number in 3 bytes, so chunks sort in
			// write order.
			keyOS.write(XTCcalc.getBytes(3, i));
			byte [] key = keyOS.toByteArray();
			
			// Existing entries are overwritten in place while the iterator still has keys. New
			// entries are inserted once it runs past the end.
			if (writeLocation.getKey() == null) {
				writeLocation.insert(key, tempData);
			}
			else {
				writeLocation.update(tempData);
			}
			writeLocation.next(); 
		}
	}
	
	// write Object o to the given writeLocator
	@SuppressWarnings("resource")
	public static <T> void writeObject (T data, XTCtransaction transaction, IndexIterator writeLocation) throws IOException, IndexAccessException {

		ByteArrayOutputStream out = new ByteArrayOutputStream(); 
		ObjectOutputStream stream = new ObjectOutputStream(out);
		
       	// The stream is flushed before taking the bytes, because ObjectOutputStream buffers block
       	// data.
       	stream.writeObject(data);
       	stream.flush();
       	write(out.toByteArray(), transaction, writeLocation);
       	stream.close();
	}
	
	
	// Read and deserialize an object from the given iterator
	@SuppressWarnings("unchecked")
	public static <T> T readObject (IndexIterator iterator) throws IOException, ClassNotFoundException, IndexAccessException, XTCexception {
		byte[] content = read(iterator);
		if (content == null || content.length == 0)
			throw new XTCexception ("Iterator did not retrieve any data");

		ByteArrayInputStream in = new ByteArrayInputStream(content);
		ObjectInputStream stream = new ObjectInputStream(in);
		
		// The trailing zero padding from write() sits after the object and is never read.
		return (T) stream.readObject();
	}
	
	// read the given iterator and return the concatenated result
	public static byte[] read(IndexIterator indexIterator) throws IOException, ClassNotFoundException, IndexAccessException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Object key = null;
		byte[] value = null;
		
		// Reads from the current position to the end of the index, so the iterator must start at
		// the first chunk and the index must hold only this object's entries.
		if (indexIterator.getKey() != null) { // this is the first entry of the object
			do {
				key = indexIterator.getKey();
				out.write(indexIterator.getValue());
			} while (indexIterator.next()); // until the iterator is exhausted
		}
		out.flush();
		return out.toByteArray();
	}
}
