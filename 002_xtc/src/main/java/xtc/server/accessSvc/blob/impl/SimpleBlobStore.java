package xtc.server.accessSvc.blob.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.blob.BlobStore;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

/**
 * Stores a blob as a B+ tree of chunks: key = chunk number (INTEGER), value = chunk bytes. The
 * blob's root is an ordinary index root, so the pages of a blob are found and freed like those
 * of every other index.
 */
public class SimpleBlobStore implements BlobStore {

	/** bytes per chunk; several chunks fit into the smallest pages used */
	private static final int CHUNK_SIZE = 512;

	/**
	 * One B+ index helper serves all blobs; each blob gets its own root.
	 */
	private final Index index;

	public SimpleBlobStore(BufferManager bufferManager) {
		this.index = new BPlusIndex(bufferManager);
	}

	@Override
	public PageID store(XTCtransaction ta, int containerNo, InputStream data) throws XTCexception {
		try {
			PageID root = index.createIndex(ta, containerNo, FieldType.INTEGER, FieldType.BYTEARRAY, true);
			// Bulk mode: chunks are appended in ascending key order.
			IndexIterator writer = index.open(ta, root, SearchMode.FIRST, null, null, OpenMode.BULK);

			try {
				byte[] buffer = new byte[CHUNK_SIZE];
				// Chunk numbers start at 0 and rise by one, so key order equals byte order when
				// read. Example: 1100 bytes give chunks 0 (512), 1 (512) and 2 (76).
				int chunkNo = 0;
				int length;

				// Every chunk but the last is full. An empty stream inserts nothing, and read then
				// returns zero bytes.
				while ((length = readChunk(data, buffer)) > 0) {
					// Copied because buffer is reused for the next chunk; the last chunk is only
					// length bytes long.
					byte[] chunk = new byte[length];
					System.arraycopy(buffer, 0, chunk, 0, length);

					// appended behind the chunk inserted last
					if (chunkNo > 0) {
						writer.next();
					}
					writer.insert(XTCcalc.getBytes(chunkNo), chunk);
					chunkNo++;
				}
			} finally {
				// Closed also when reading or inserting fails, so the iterator is always released.
				writer.close();
			}

			return root;
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		} catch (IOException e) {
			throw new XTCexception(getClass(), "store", "Could not read blob data: %s", e.getMessage());
		}
	}

	/**
	 * Fills buffer as far as data allows.
	 * 
	 * @return the number of bytes read, 0 at the end of data
	 */
	private int readChunk(InputStream data, byte[] buffer) throws IOException {
		int length = 0;
		int read;

		// A short read does not end the chunk; reading goes on until the buffer is full or read
		// returns 0 or -1.
		while (length < buffer.length && (read = data.read(buffer, length, buffer.length - length)) > 0) {
			length += read;
		}
		return length;
	}

	@Override
	public InputStream read(XTCtransaction ta, PageID blobRoot) throws XTCexception {
		try {
			IndexIterator reader = index.open(ta, blobRoot, SearchMode.FIRST, null, null, OpenMode.READ);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// the whole blob is read now: the stream may be consumed after the transaction ended
			try {
				// A null key marks the end of the index; an empty blob ends at once.
				while (reader.getKey() != null) {
					out.write(reader.getValue());
					reader.next();
				}
			} finally {
				reader.close();
			}

			return new ByteArrayInputStream(out.toByteArray());
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		} catch (IOException e) {
			throw new XTCexception(e);
		}
	}
}
