/*
 * Holds one buffer's counters and sizes, set once in the constructor and read through getters;
 * there are no setters. The getters return the stored values unchanged and compute nothing, so
 * derived figures such as a hit ratio are left to the caller.
 */
package xtc.server.sam.propCtrl;

/**
 * Immutable snapshot of a buffer's counters.
 */
public class BufferInformationImpl implements BufferInformation
{
    /**
     * Fix, hit and fault counts as the buffer reported them when the snapshot was taken.
     */
    private long hitCnt;
    private long faultCnt;
    private long fixCnt;
    private long unfixCnt;

    private int mContainerNo;
    private int mBufferSize;
    private int mPageSize;

    private long totalPageCount;
    private long usedPageCount;
    private long freePageCount;
    private long accessCount;

    /**
     * The eleven arguments come in the same order as the fields. Several neighbouring parameters
     * share a type, so swapped arguments still compile and must be caught by the caller.
     */
    public BufferInformationImpl(long hitCnt, long faultCnt, long fixCnt, long unfixCnt,
                                 int mContainerNo, int mBufferSize, int mPageSize,
                                 long totalPageCount, long usedPageCount, long freePageCount,
                                 long accessCount)
    {
        this.hitCnt = hitCnt;
        this.faultCnt = faultCnt;
        this.fixCnt = fixCnt;
        this.unfixCnt = unfixCnt;
        this.mContainerNo = mContainerNo;
        this.mBufferSize = mBufferSize;
        this.mPageSize = mPageSize;
        this.totalPageCount = totalPageCount;
        this.usedPageCount = usedPageCount;
        this.freePageCount = freePageCount;
        this.accessCount = accessCount;
    }

    public long getHitCnt()
    {
        return this.hitCnt;
    }

    public long getFaultCnt()
    {
        return this.faultCnt;
    }

    public long getFixCnt()
    {
        return this.fixCnt;
    }

    public long getUnfixCnt()
    {
        return this.unfixCnt;
    }

    public int getMContainerNo()
    {
        return this.mContainerNo;
    }

    public int getMBufferSize()
    {
        return this.mBufferSize;
    }

    public int getMPageSize()
    {
        return this.mPageSize;
    }

    public long getTotalPageCount()
    {
        return this.totalPageCount;
    }

    public long getUsedPageCount()
    {
        return this.usedPageCount;
    }

    public long getFreePageCount()
    {
        return this.freePageCount;
    }

    public long getAccessCount()
    {
        return this.accessCount;
    }
}
