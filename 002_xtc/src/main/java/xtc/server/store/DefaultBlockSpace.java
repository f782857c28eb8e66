/*
 * Stores numbered fixed-size blocks in a data file and keeps which blocks are allocated in a
 * separate meta file. create sizes the data file and writes the meta file but leaves the space
 * closed. open reads the meta file back and opens a block file over the data. Allocation state
 * lives in memory between open and close, and close writes it to the meta file again. Reads and
 * writes go only to allocated blocks of an open space.
 */
package xtc.server.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.BitSet;

import xtc.server.util.Config;

/**
 * Block space in a directory: the blocks lie in the data file
 * <code>&lt;prefix&gt;&lt;id&gt;&lt;suffix&gt;</code>, block n at offset
 * n * blockSize; the meta file <code>&lt;prefix&gt;&lt;id&gt;&lt;meta
 * suffix&gt;</code> holds block size, extension ratio, block count and the
 * allocation bitmap. Blocks are numbered from 0.
 */
public class DefaultBlockSpace implements BlockSpace {

	/** Block numbers are 24 bit wide in a PageID. */
	private static final int MAX_BLOCKS = 1 << 24;

	/**
	 * Directory holding both files; create makes it if it is missing.
	 */
	private final String path;

	private final int id;

	private int blockSize;

	private double extRatio;

	/**
	 * Number of blocks the space counts as existing. allocate can raise it without the data file
	 * being resized.
	 */
	private int blockCount;

	/**
	 * Bit n set means block n is allocated. It is null until create or open has run.
	 */
	private BitSet used;

	/**
	 * Non-null exactly while the space is open; isClosed and checkOpen both test it.
	 */
	private BlockFile blockFile;

	public DefaultBlockSpace(String path, int id) {
		this.path = path;
		this.id = id;
	}

	private File dataFile() {
		return new File(path, Config.getString(StoreProperties.FILE_PREFIX) + id
				+ Config.getString(StoreProperties.FILE_POSTFIX));
	}

	private File metaFile() {
		return new File(path, Config.getString(StoreProperties.FILE_PREFIX) + id
				+ Config.getString(StoreProperties.META_POSTFIX));
	}

	@Override
	public synchronized void create(int sizeOfBlock, int initialBlocks, double extRatio) throws StoreException {
		File dir = new File(path);
		dir.mkdirs();
		try {
			RandomAccessFile data = new RandomAccessFile(dataFile(), "rw");
			try {
				// Truncating first drops any existing contents before the file is sized to
				// initialBlocks blocks.
				data.setLength(0);
				// The long cast keeps the size from overflowing int. For example, 1,000,000 blocks
				// of 8192 bytes give 8,192,000,000 bytes.
				data.setLength(initialBlocks * (long) sizeOfBlock);
			} finally {
				data.close();
			}
		} catch (IOException e) {
			throw new StoreException(e);
		}
		this.blockSize = sizeOfBlock;
		this.extRatio = extRatio;
		this.blockCount = initialBlocks;
		this.used = new BitSet();
		writeMeta();
	}

	@Override
	public synchronized void open() throws StoreException {
		if (blockFile != null) throw new StoreException("Block space " + id + " is already open");
		File meta = metaFile();
		if (!meta.isFile()) throw new StoreException("Block space " + id + " does not exist in " + path);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(meta));
			try {
				// The fields must be read in the same order writeMeta writes them: block size,
				// ratio, count, word count, then the bitmap words.
				blockSize = in.readInt();
				extRatio = in.readDouble();
				blockCount = in.readInt();
				long[] words = new long[in.readInt()];
				for (int i = 0; i < words.length; i++) {
					words[i] = in.readLong();
				}
				used = BitSet.valueOf(words);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new StoreException(e);
		}
		// The block file type is chosen from configuration. It is opened without auto-sync, so
		// syncing waits for close.
		BlockFile file = Config.getBoolean(StoreProperties.DIRECT_IO)
				? new DirectIOBlockFile(dataFile().getPath(), blockSize)
				: new JavaBlockFile(dataFile().getPath(), blockSize);
		try {
			file.open(false);
		} catch (FileException e) {
			throw new StoreException(e);
		}
		// Assigned only after a successful open, so a failed open leaves the space closed.
		blockFile = file;
	}

	@Override
	public synchronized void close() throws StoreException {
		if (blockFile == null) throw new StoreException("Block space " + id + " is not open");
		// The bitmap is persisted before the data file is closed.
		writeMeta();
		try {
			blockFile.close();
		} catch (FileException e) {
			throw new StoreException(e);
		} finally {
			// Cleared even when closing fails, so the space always counts as closed afterwards.
			blockFile = null;
		}
	}

	private void writeMeta() throws StoreException {
		try {
			FileOutputStream fos = new FileOutputStream(metaFile());
			DataOutputStream out = new DataOutputStream(fos);
			try {
				out.writeInt(blockSize);
				out.writeDouble(extRatio);
				out.writeInt(blockCount);
				long[] words = used.toLongArray();
				out.writeInt(words.length);
				for (long word : words) {
					out.writeLong(word);
				}
				out.flush();
				// Syncs the descriptor so the meta file is on disk before the stream is closed.
				fos.getFD().sync();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public synchronized boolean isClosed() {
		return blockFile == null;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public synchronized int sizeOfBlock() throws StoreException {
		return blockSize;
	}

	@Override
	public int sizeOfHeader() {
		return 0;
	}

	@Override
	public synchronized int allocate(int blockNo) throws StoreException {
		checkOpen();
		if (blockNo < 0) {
			// With -1 the lowest clear bit is taken, which can lie beyond blockCount.
			blockNo = used.nextClearBit(0);
			if (blockNo >= blockCount) {
				// extend by the ratio, at least by one block
				long ext = Math.max(1L, (long) (blockCount * extRatio));
				blockCount = (int) Math.min(MAX_BLOCKS, blockCount + ext);
			}
		} else if (used.get(blockNo)) {
			throw new StoreException("Block " + blockNo + " of block space " + id + " is already in use");
		}
		// The 24-bit limit applies to both requested and chosen block numbers.
		if (blockNo >= MAX_BLOCKS) throw new StoreException("Block space " + id + " is full");
		if (blockNo >= blockCount) {
			// An explicit number past the end widens the counted range to include it.
			blockCount = blockNo + 1;
		}
		used.set(blockNo);
		return blockNo;
	}

	@Override
	public synchronized void release(int blockNo) throws StoreException {
		checkOpen();
		if (blockNo < 0 || !used.get(blockNo)) {
			throw new StoreException("Block " + blockNo + " of block space " + id + " is not allocated");
		}
		used.clear(blockNo);
	}

	@Override
	public synchronized boolean isUsed(int blockNo) {
		// Safe to call before create or open: with no bitmap every block reads as unused.
		return used != null && blockNo >= 0 && used.get(blockNo);
	}

	@Override
	public synchronized void read(int blockNo, byte[] buffer) throws StoreException {
		// Reads and writes need an open space and an allocated block. A released block is rejected
		// even if its bytes are still in the file.
		checkUsed(blockNo);
		try {
			blockFile.read(blockNo, buffer);
		} catch (FileException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public synchronized void write(int blockNo, byte[] buffer) throws StoreException {
		checkUsed(blockNo);
		try {
			blockFile.write(blockNo, buffer);
		} catch (FileException e) {
			throw new StoreException(e);
		}
	}

	private void checkOpen() throws StoreException {
		if (blockFile == null) throw new StoreException("Block space " + id + " is not open");
	}

	private void checkUsed(int blockNo) throws StoreException {
		checkOpen();
		if (blockNo < 0 || !used.get(blockNo)) {
			throw new StoreException("Block " + blockNo + " of block space " + id + " is not allocated");
		}
	}
}
