/*
 * Holds one immutable snapshot of file-service I/O counters: five Tuple counters for block
 * allocations, releases, reads, writes and container extensions, plus block totals and an overall
 * I/O count. The constructor sets every value once, and the getters only read them back, so the
 * object can be handed out as a plain value. The ConstructorProperties annotation lets the JMX
 * MXBean framework rebuild an instance from its open-data form by matching each listed name to the
 * constructor parameter in the same position.
 */
package xtc.server.sam.fileSvc;

import java.beans.ConstructorProperties;

import xtc.server.sam.Tuple;

public class IOInformationImpl implements IOInformation
{
    private Tuple blockAllocateCount;
    private Tuple blockReadCount;
    private Tuple blockReleaseCount;
    private Tuple blockWriteCount;
    private Tuple containerExtensionCount;
 
    private long freeBlockCount;
    private long totalBlockCount;
    private long usedBlockCount;

    private long totalIoCount;

    public Tuple getBlockAllocateCount()
	{
	return this.blockAllocateCount;
    }
    
    public Tuple getBlockReadCount()
	{
	return this.blockReadCount;
    }
    
    public Tuple getBlockReleaseCount()
	{
	return this.blockReleaseCount;
    }
    
    public Tuple getBlockWriteCount()
	{
	return this.blockWriteCount;
    }
    
    public Tuple getContainerExtensionCount()
	{
	return this.containerExtensionCount;
    }
    
    public long getFreeBlockCount()
	{
	return this.freeBlockCount;
    }
    
    public long getTotalBlockCount()
	{
	return this.totalBlockCount;
    }

    public long getUsedBlockCount()
	{
	return this.usedBlockCount;
    }

    public long getFileIOTotal()
	{
	return this.totalIoCount;
    }

    public long getBsc()
	{
	return 0;
    }
    
    /**
     * The names in this annotation are positional, so the third name must describe the third
     * parameter, and so on. Parameters come in allocate, release, read, write order, which differs
     * from the field order. Reordering only one of the two lists would make rebuilt snapshots swap
     * the read and release counts.
     */
    @ConstructorProperties({ "blockAllocateCount", "blockReleaseCount", "blockReadCount", "blockWriteCount", "containerExtensionCount", "totalBlockCount", "usedBlockCount", "freeBlockCount", "totalIoCount"})
    public IOInformationImpl(Tuple blockAllocateCount, Tuple blockReleaseCount, Tuple blockReadCount,
			     Tuple blockWriteCount, Tuple containerExtensionCount, 
                             long totalBlockCount, long usedBlockCount, 
                             long freeBlockCount, long totalIoCount)
    {
        this.blockAllocateCount = blockAllocateCount;
        this.blockReleaseCount = blockReleaseCount;
        this.blockReadCount = blockReadCount;
        this.blockWriteCount = blockWriteCount;
        this.containerExtensionCount = containerExtensionCount;

        this.totalBlockCount = totalBlockCount;
        this.usedBlockCount = usedBlockCount;
        this.freeBlockCount = freeBlockCount;

        this.totalIoCount = totalIoCount;
    }
}
