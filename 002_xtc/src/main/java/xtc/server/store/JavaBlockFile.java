/*
 * Accesses fixed-size blocks of one file through a RandomAccessFile, placing block n at byte n
 * times blockSize. It must be opened before any other call and can be opened again after close.
 * With autoSync every write syncs at once; otherwise syncing waits for close or an explicit sync.
 */
package xtc.server.store;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Block file on a RandomAccessFile. Blocks beyond the end of the file read
 * as zeros; writing beyond the end extends the file.
 */
public class JavaBlockFile implements BlockFile {

	private final String fileName;

	private final int blockSize;

	private RandomAccessFile file;

	private boolean autoSync;

	public JavaBlockFile(String fileName, int blockSize) {
		this.fileName = fileName;
		this.blockSize = blockSize;
	}

	@Override
	public void open(boolean autoSync) throws FileException {
		if (file != null) throw new FileException("File has already been opened");
		this.autoSync = autoSync;
		try {
			file = new RandomAccessFile(fileName, "rw");
		} catch (IOException e) {
			throw new FileException(e);
		}
	}

	@Override
	public void close() throws FileException {
		if (file == null) throw new FileException("File has already been closed");
		try {
			// With autoSync each write has already synced, so only the other mode syncs here.
			if (!autoSync) sync();
			file.close();
		} catch (IOException e) {
			throw new FileException(e);
		} finally {
			// Cleared even on failure, so the object can be opened again.
			file = null;
		}
	}

	@Override
	public int getBlockCnt() throws FileException {
		if (file == null) throw new FileException("File has not been opened");
		try {
			// A partial block at the end is not counted. For example, a length of 2.5 blocks gives
			// 2.
			return (int) (file.length() / blockSize);
		} catch (IOException e) {
			throw new FileException(e);
		}
	}

	@Override
	public void read(int blockNumber, byte[] buffer) throws FileException {
		if (file == null) throw new FileException("File has not been opened");
		if (buffer.length != blockSize) throw new FileException("invalid block size");
		try {
			// The long cast keeps offsets past 2 GiB from overflowing.
			file.seek(blockNumber * (long) blockSize);
			int done = 0;
			// A single read may return fewer bytes than asked, so it loops until the block is full
			// or end of file is reached.
			while (done < blockSize) {
				int n = file.read(buffer, done, blockSize - done);
				if (n < 0) break;
				done += n;
			}
			// Bytes past end of file are zeroed. For example, reading block 1 of a 1.5-block file
			// yields half a block of data followed by zeros.
			Arrays.fill(buffer, done, blockSize, (byte) 0);
		} catch (IOException e) {
			throw new FileException(e);
		}
	}

	@Override
	public void write(int blockNumber, byte[] buffer) throws FileException {
		if (file == null) throw new FileException("File has not been opened");
		if (buffer.length != blockSize) throw new FileException("invalid block size");
		try {
			file.seek(blockNumber * (long) blockSize);
			file.write(buffer);
			if (autoSync) sync();
		} catch (IOException e) {
			throw new FileException(e);
		}
	}

	@Override
	public void sync() throws FileException {
		try {
			file.getFD().sync();
		} catch (IOException e) {
			throw new FileException(e);
		}
	}
}
