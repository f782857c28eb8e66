/*
 * Keeps a container's blocks in memory, in a map from block number to byte array, so no file is
 * read or written. allocateBlock creates a block and stamps a header on it, and writeBlock later
 * reads the block number back from that header to find the stored array. Every method that touches
 * the map or the block counter is synchronized.
 */
package xtc.server.fileSvc;

import java.util.HashMap;

import xtc.server.XTCexception;
import xtc.server.util.XTCcalc;

/**
 * Just for testing. Simulates an I/O Manager in memory.
 *
 */
public class XTCioMgrMockup implements XTCioMgr{
    
    private String containerFilename;
    private int containerNo;
    private int maxBlockNo;
    private int blockSize;
    private HashMap<Integer,byte[]> blocks;

    
    public XTCioMgrMockup(String containerFilename, int containerNo, int blockSize) {
        this.containerFilename = containerFilename;
        this.containerNo = containerNo;
        this.blockSize = blockSize;
        // Allocation with -1 starts from this value, so the first number handed out is 3.
        this.maxBlockNo = 2; // the first two block numbers are reserved
        this.blocks = new HashMap<Integer,byte[]>();
    }

    @Override
    public synchronized byte[] allocateBlock(int blockNo, int serviceType) throws XTCexception {
        // An automatic number always continues past the highest number seen. Allocating explicit
        // block 10 and then -1 yields 11.
        if (blockNo ==  -1) {
            maxBlockNo++;
            blockNo = maxBlockNo;
        }
        else {
            if (blocks.containsKey(blockNo))
                throw new XTCexception(String.format("Block %s is already in use.",blockNo));
            maxBlockNo = Math.max(maxBlockNo, blockNo);
        }
            
        byte[] block = new byte[this.blockSize];
        // Header layout: byte 0 holds the container number, bytes 1 to 3 hold the block number,
        // and byte 4 holds the service type.
        block[0] = XTCcalc.getByte0(this.containerNo);
        block[1] = XTCcalc.getByte2(blockNo);
        block[2] = XTCcalc.getByte1(blockNo);
        block[3] = XTCcalc.getByte0(blockNo);
        block[4] = XTCcalc.getByte0(serviceType);

        this.blocks.put(blockNo, block);

        return block;
    }

    @Override
    public synchronized byte[] readBlock(int blockNo) throws XTCexception {
        // The stored array itself is returned, so changes the caller makes to it are visible to
        // later reads.
        byte[] block = this.blocks.get(blockNo);
        if (block == null)
            throw new XTCexception(String.format("Block %s is unused.",blockNo));
        return block;
    }

    @Override
    public synchronized void releaseBlock(int blockNo) throws XTCexception {
        byte[] block = this.blocks.get(blockNo);
        if (block == null)
            throw new XTCexception(String.format("Block %s is unused.",blockNo));

        this.blocks.remove(blockNo);
    }
    
    @Override
    public void stopMgr() throws XTCexception {
    }

    @Override
    public synchronized void writeBlock(byte[] block, boolean force) throws XTCexception {
        // The target is found only through the header bytes set by allocateBlock, so a caller must
        // leave bytes 1 to 3 unchanged.
        int blockNo = XTCcalc.getInt(block[1], block[2], block[3]);
        byte[] oldBlock = this.blocks.get(blockNo);
        if (oldBlock == null)
            throw new XTCexception(String.format("Block %s is unused.",blockNo));

        // The stored array is overwritten in place; the map entry keeps the same array object.
        System.arraycopy(block, 0, oldBlock, 0, block.length);
    }

    @Override
    public synchronized boolean getBlockIsUsed(int blockNo) {
        return this.blocks.containsKey(blockNo);
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public String getContainerFilename() {
        return containerFilename;
    }

    @Override
    public int getContainerNo() {
        return containerNo;
    }

    @Override
    public int getMaxBlockNo() {
        return maxBlockNo;
    }

    @Override
    public int getMaxLSN() {
        return 0;
    }

    @Override
    public synchronized int getNumberOfUsedBlocks() {
        // The count is derived from the highest number and is not reduced by releaseBlock. After
        // allocations 3, 4 and 5 it is 3, and after one release it is still 3.
        return this.maxBlockNo-2;
    }

    @Override
    public boolean logged() {
        return false;
    }

}
