package xtc.server.fileSvc;

import xtc.server.XTCexception;

/**
 * Defines the interface of an abstract I/O Manager, which manages the persistent storage 
 * in blocks of a container.
 *
 */
public interface XTCioMgr {
    /**
     * Name of a configuration property, not a value read by the interface itself.
     */
    static final String   READ_AFTER_WRITE = "xtc.server.fileSvc.ioMgr.readAfterWrite";
   
    /* container-related methods */
    public int     getContainerNo();
    public String  getContainerFilename();
    
    /* block-related methods */
    public int     getBlockSize();
    /**
     * The highest block number handed out so far.
     */
    public int     getMaxBlockNo();
    /**
     * Callers should not assume this equals a count of getBlockIsUsed hits; implementations may
     * derive it from the block number range.
     */
    public int     getNumberOfUsedBlocks();

    /* Query methods */
    public boolean getBlockIsUsed(int blockNo);
    
	/* Logging methods */
    public boolean logged();
    /**
     * Implementations without logging may return 0.
     */
    public int     getMaxLSN();
    
    /**
     * Allocates the next available block or (if blockNo is >= 0) the block specified by blockNo.
     * 
     * @param blockNo  specifies the block number; if this is -1 an unused block is allocated; if this block number
     * is in use, an exception is thrown. 
     * @param serviceType  the container's service; is needed for initializing the block and is written as part of the block's header.
     * @return an array of bytes representing the block.
     * @throws XTCexception  if I/O trouble occurs, or if the block specified by the block number is already in use. That means in
     * case blockNo = -1  the header of the method signals only I/O trouble.
     */
    public byte[] allocateBlock(int blockNo, int serviceType) throws XTCexception;
     
    /**
     * Releases the block specified by blockNo. This block will thereafter be in freetable of blocks and can be allocated again.
     * 
     * @param blockNo  specifies the block number of the block to release.
     * @throws XTCexception  if I/O trouble occurred, or if the block is unused.
     */
    public void releaseBlock(int blockNo) throws XTCexception;
     
    /**
     * Reads the block specified by blockNo.
     * 
     * @param blockNo  specifies the block number of the block to read.
     * @return  an array of bytes containing the block. 
     * @throws XTCexception  if I/O trouble occurred, or if the block is unused.
     */
    public byte[] readBlock(int blockNo) throws XTCexception;
     
    /**
     * Writes the given block of the container.
     * 
     * @param block  the block to write; its header contains the block number.
     * @param force  if true the I/O operation is performed synchronously. If false 
     * the operation is performed whenever convenient. 
     * @throws XTCexception  if I/O trouble occurred, or if the block is unused. 
     */
    public void writeBlock(byte[] block, boolean force) throws XTCexception;

    /* stopping the manager */
    public void stopMgr() throws XTCexception;
    
} // XTCioMgr
