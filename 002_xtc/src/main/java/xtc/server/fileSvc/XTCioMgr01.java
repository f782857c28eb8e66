package xtc.server.fileSvc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.sam.Tuple;
import xtc.server.sam.fileSvc.IOMXBean;
import xtc.server.sam.misc.SamBootLoader;
import xtc.server.util.Config;
import xtc.server.util.XTCcalc;

/**
 * I/O manager of a persistent container: one file, block n at byte offset n *
 * blockSize. Block 0 holds the container header and is never handed out
 * (page value 0 means "no page"); auto-allocation starts at block 1, so the
 * first page of a fresh container is block 1 (the catalog of container 0,
 * the index root Tester expects). The allocation map is appended behind the last
 * block when the manager stops and removed again when the container is
 * opened. A container that was not stopped (crash) has no valid map; it is
 * rebuilt from the block headers, bytes 0..3 of every block (container
 * number, block number), which releaseBlock clears on disk.
 */
public class XTCioMgr01 implements XTCioMgr {

	private static final Logger log = Logger.getLogger(XTCioMgr01.class);

	/**
	 * A file whose header does not start with MAGIC and VERSION is refused on open.
	 */
	private static final int MAGIC = 0x58544331;

	private static final int VERSION = 1;

	/** Bytes of the header in block 0 that are read before the block size is known. */
	private static final int HEADER_SIZE = 40;

	/** Auto-allocation starts at this block number. */
	private static final int FIRST_FREE = 1;

	private final int containerNo;

	private final String containerFilename;

	private final int blockSize;

	private final int extensionBlocks;

	private final boolean legacy;

	private final boolean readAfterWrite;

	private final RandomAccessFile file;

	private int blockCount;

	private int maxBlockNo;

	private final BitSet used;

	private final IOMgrMXImpl mx;

	/**
	 * Creates a container file, replacing an existing one.
	 * 
	 * @param legacy
	 *            before-image mode; reported by {@link #logged()}
	 */
	public XTCioMgr01(int containerNo, String containerPath, int blockSize, int initialBlocks,
			int extensionBlocks, boolean legacy) throws XTCexception {
		// Block 0 must hold the header, so a block cannot be smaller than it.
		if (blockSize < HEADER_SIZE) {
			throw new XTCexception(String.format("Block size %s of container '%s' is too small.", blockSize,
					containerPath));
		}
		this.containerNo = containerNo;
		this.containerFilename = containerPath;
		this.blockSize = blockSize;
		this.extensionBlocks = extensionBlocks;
		this.legacy = legacy;
		this.readAfterWrite = Config.getBoolean(READ_AFTER_WRITE);
		this.blockCount = Math.max(FIRST_FREE, initialBlocks);
		this.maxBlockNo = FIRST_FREE - 1;
		this.used = new BitSet();
		// Block 0 is marked used so that nextClearBit and checkUsed never give it out. The
		// used-block counts subtract it.
		this.used.set(0);
		try {
			File f = new File(containerPath);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			this.file = new RandomAccessFile(f, "rw");
			file.setLength(0);
			// The long cast keeps the offset from overflowing int, e.g. 1,000,000 blocks of 4096
			// bytes is 4,096,000,000 bytes.
			file.setLength(blockCount * (long) blockSize);
			// Written as not clean, so a crash before stopMgr makes the next open rebuild the map.
			writeHeader(false);
		} catch (IOException e) {
			throw new XTCexception(e);
		}
		this.mx = new IOMgrMXImpl();
		SamBootLoader.registerIOManager(mx);
	}

	/**
	 * Opens an existing container file.
	 */
	public XTCioMgr01(int containerNo, String containerPath) throws XTCexception {
		this.containerNo = containerNo;
		this.containerFilename = containerPath;
		this.readAfterWrite = Config.getBoolean(READ_AFTER_WRITE);
		File f = new File(containerPath);
		if (!f.isFile()) {
			throw new XTCexception(String.format("Container file '%s' does not exist.", containerPath));
		}
		try {
			this.file = new RandomAccessFile(f, "rw");
			byte[] h = new byte[HEADER_SIZE];
			file.seek(0);
			file.readFully(h);
			ByteBuffer bb = ByteBuffer.wrap(h);
			if (bb.getInt() != MAGIC || bb.getInt() != VERSION) {
				file.close();
				throw new XTCexception(String.format("'%s' is no container file.", containerPath));
			}
			this.blockSize = bb.getInt();
			// Skipped: this manager uses the number passed in, also to match block headers in
			// scan.
			bb.getInt(); // container number at creation
			this.blockCount = bb.getInt();
			this.extensionBlocks = bb.getInt();
			this.maxBlockNo = bb.getInt();
			this.legacy = bb.get() != 0;
			boolean clean = bb.get() != 0;
			bb.getShort();
			int mapLength = bb.getInt();
			long mapOffset = blockCount * (long) blockSize;
			// The map is used only after a clean stop and only if the file ends exactly behind it.
			// Anything else is rebuilt.
			if (clean && file.length() == mapOffset + mapLength) {
				byte[] map = new byte[mapLength];
				file.seek(mapOffset);
				file.readFully(map);
				this.used = BitSet.valueOf(map);
			} else {
				log.warn(String.format("Container '%s' was not stopped, rebuilding its allocation map.",
						containerPath));
				this.used = scan();
			}
			// Cuts the map off, so while running the file holds blocks only.
			file.setLength(blockCount * (long) blockSize);
			// scan starts at block 1, so block 0 is marked again here.
			this.used.set(0);
			writeHeader(false);
		} catch (IOException e) {
			throw new XTCexception(e);
		}
		this.mx = new IOMgrMXImpl();
		SamBootLoader.registerIOManager(mx);
	}

	/** Finds the used blocks by their headers. */
	private BitSet scan() throws IOException {
		BitSet found = new BitSet();
		// The file may be longer than the stored blockCount, which is written only on open and
		// stop. E.g. 100 recorded blocks extended to 150 are all scanned. A partial last block is
		// ignored.
		blockCount = Math.max(blockCount, (int) (file.length() / blockSize));
		byte[] h = new byte[4];
		for (int i = 1; i < blockCount; i++) {
			file.seek(i * (long) blockSize);
			file.readFully(h);
			// Used if byte 0 matches the low byte of the container number and bytes 1..3 hold the
			// block's own number. A block allocated but not yet written carries no header on disk,
			// so it is not counted.
			if ((h[0] & 0xFF) == (containerNo & 0xFF) && XTCcalc.getInt(h[1], h[2], h[3]) == i) {
				found.set(i);
				maxBlockNo = Math.max(maxBlockNo, i);
			}
		}
		return found;
	}

	private void writeHeader(boolean clean) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE);
		// Big-endian: magic, version, block size, container number, block count, extension blocks,
		// max block number, then the legacy and clean bytes, two spare bytes and the map length.
		// That is 36 of the 40 bytes.
		bb.putInt(MAGIC).putInt(VERSION).putInt(blockSize).putInt(containerNo).putInt(blockCount)
				.putInt(extensionBlocks).putInt(maxBlockNo).put((byte) (legacy ? 1 : 0))
				.put((byte) (clean ? 1 : 0)).putShort((short) 0).putInt(clean ? used.toByteArray().length : 0);
		file.seek(0);
		file.write(bb.array());
	}

	@Override
	public int getContainerNo() {
		return containerNo;
	}

	@Override
	public String getContainerFilename() {
		return containerFilename;
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public synchronized int getMaxBlockNo() {
		return maxBlockNo;
	}

	@Override
	public synchronized int getNumberOfUsedBlocks() {
		return used.cardinality() - 1;
	}

	@Override
	public synchronized boolean getBlockIsUsed(int blockNo) {
		return blockNo >= 0 && used.get(blockNo);
	}

	@Override
	public boolean logged() {
		return legacy;
	}

	@Override
	public int getMaxLSN() {
		return 0;
	}

	@Override
	public synchronized byte[] allocateBlock(int blockNo, int serviceType) throws XTCexception {
		long start = System.nanoTime();
		boolean requested = blockNo != -1;
		if (blockNo == -1) {
			// Takes the lowest free block from 1 on, so released blocks are reused before the file
			// grows.
			blockNo = used.nextClearBit(FIRST_FREE);
		} else if (blockNo < 0 || used.get(blockNo)) {
			throw new XTCexception(String.format("Block %s is already in use.", blockNo));
		}
		if (blockNo >= blockCount) {
			// Grows by extensionBlocks (at least 1), or further up to the requested block. With
			// 100 blocks and 50 extension blocks, block 120 gives 150 blocks and block 300 gives
			// 301.
			int newCount = Math.max(blockNo + 1, blockCount + Math.max(1, extensionBlocks));
			try {
				file.setLength(newCount * (long) blockSize);
			} catch (IOException e) {
				throw new XTCexception(e);
			}
			mx.extension.update(newCount - blockCount);
			blockCount = newCount;
		}
		used.set(blockNo);
		maxBlockNo = Math.max(maxBlockNo, blockNo);

		byte[] block = new byte[blockSize];
		if (requested) {
			// a block asked for by number is taken again with the content it was released with, so
			// the undo of a deallocation brings the page back as it was last written
			try {
				file.seek(blockNo * (long) blockSize);
				file.readFully(block);
			} catch (IOException e) {
				throw new XTCexception(e);
			}
		}
		block[0] = XTCcalc.getByte0(containerNo);
		block[1] = XTCcalc.getByte2(blockNo);
		block[2] = XTCcalc.getByte1(blockNo);
		block[3] = XTCcalc.getByte0(blockNo);
		// A requested block keeps a non-zero service type byte that it was released with.
		if (!requested || block[4] == 0)
			block[4] = XTCcalc.getByte0(serviceType);
		mx.allocate.update(micros(start));
		// Nothing reaches disk here; the header bytes are stored only by writeBlock.
		return block;
	}

	@Override
	public synchronized void releaseBlock(int blockNo) throws XTCexception {
		long start = System.nanoTime();
		checkUsed(blockNo);
		// Only the 4 header bytes are cleared; the rest stays on disk for allocateBlock with this
		// number to read back.
		used.clear(blockNo);
		try {
			// a released block must not be taken for a used one when the map is rebuilt
			file.seek(blockNo * (long) blockSize);
			file.write(new byte[4]);
		} catch (IOException e) {
			throw new XTCexception(e);
		}
		mx.release.update(micros(start));
	}

	@Override
	public synchronized byte[] readBlock(int blockNo) throws XTCexception {
		long start = System.nanoTime();
		checkUsed(blockNo);
		byte[] block = new byte[blockSize];
		try {
			file.seek(blockNo * (long) blockSize);
			file.readFully(block);
		} catch (IOException e) {
			throw new XTCexception(e);
		}
		mx.read.update(micros(start));
		return block;
	}

	/**
	 * Writes the block whose number is in its header bytes 1..3. The write
	 * reaches the file at once, so <code>force</code> needs no extra step.
	 */
	@Override
	public synchronized void writeBlock(byte[] block, boolean force) throws XTCexception {
		long start = System.nanoTime();
		// The target comes from the block's own header, so callers must keep the header that
		// allocateBlock set.
		int blockNo = XTCcalc.getInt(block[1], block[2], block[3]);
		checkUsed(blockNo);
		try {
			file.seek(blockNo * (long) blockSize);
			file.write(block, 0, blockSize);
			if (readAfterWrite) {
				byte[] check = new byte[blockSize];
				file.seek(blockNo * (long) blockSize);
				file.readFully(check);
				// The array may be longer than a block; only blockSize bytes are written and
				// compared.
				if (!Arrays.equals(check, Arrays.copyOf(block, blockSize))) {
					throw new XTCexception(String.format("Block %s of container '%s' was not written correctly.",
							blockNo, containerFilename));
				}
			}
		} catch (IOException e) {
			throw new XTCexception(e);
		}
		mx.write.update(micros(start));
	}

	@Override
	public synchronized void stopMgr() throws XTCexception {
		try {
			byte[] map = used.toByteArray();
			// Truncating first leaves no bytes of an older, longer map, since open checks the
			// exact file length.
			file.setLength(blockCount * (long) blockSize);
			file.seek(blockCount * (long) blockSize);
			file.write(map);
			// The clean flag is set only after the map is written, so a crash in between makes the
			// next open rebuild.
			writeHeader(true);
			file.getFD().sync();
			file.close();
		} catch (IOException e) {
			throw new XTCexception(e);
		}
	}

	private void checkUsed(int blockNo) throws XTCexception {
		if (blockNo <= 0 || !used.get(blockNo)) {
			throw new XTCexception(String.format("Block %s is unused.", blockNo));
		}
	}

	private static long micros(long start) {
		return (System.nanoTime() - start) / 1000;
	}

	/**
	 * Monitoring bean of this container's I/O; the tuples take the duration
	 * of each operation in microseconds (extensions: the number of blocks
	 * added).
	 */
	private class IOMgrMXImpl implements IOMXBean {

		private Tuple allocate = new Tuple();

		private Tuple release = new Tuple();

		private Tuple read = new Tuple();

		private Tuple write = new Tuple();

		private Tuple extension = new Tuple();

		public String getUniqueName() {
			return Integer.toString(containerNo);
		}

		public void reset() {
			synchronized (XTCioMgr01.this) {
				allocate = new Tuple();
				release = new Tuple();
				read = new Tuple();
				write = new Tuple();
				extension = new Tuple();
			}
		}

		public Tuple getBlockAllocateCount() {
			return allocate;
		}

		public Tuple getBlockReadCount() {
			return read;
		}

		public Tuple getBlockWriteCount() {
			return write;
		}

		public Tuple getBlockReleaseCount() {
			return release;
		}

		public Tuple getContainerExtensionCount() {
			return extension;
		}

		public long getBsc() {
			return 0;
		}

		public long getTotalBlockCount() {
			synchronized (XTCioMgr01.this) {
				return blockCount;
			}
		}

		public long getFreeBlockCount() {
			synchronized (XTCioMgr01.this) {
				return blockCount - used.cardinality();
			}
		}

		public long getUsedBlockCount() {
			synchronized (XTCioMgr01.this) {
				return used.cardinality() - 1;
			}
		}

		public long getFileIOTotal() {
			return read.getCnt() + write.getCnt();
		}
	}
}
