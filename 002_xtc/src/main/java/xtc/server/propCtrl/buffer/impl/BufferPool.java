/*
 * Caches the blocks of one block space in a bounded set of frames and counts buffer activity for
 * monitoring. Callers open the pool first, then fix pages by number: a page already in
 * pageNoToFrame is reused, and otherwise the replacement policy gives up a victim frame, which is
 * written back if dirty and then filled with the requested block. allocate follows the same
 * eviction path, but it gets a new block from the block space and does not read one. Each fix or
 * allocate must be matched by an unfix that returns the frame to the policy, and every public
 * method except isUsed is synchronized on the pool.
 */
package xtc.server.propCtrl.buffer.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.sam.UniqueObject;
import xtc.server.sam.misc.SamBootLoader;
import xtc.server.sam.propCtrl.BufferPoolMXBean;
import xtc.server.store.BlockSpace;
import xtc.server.store.StoreException;

public class BufferPool {
  /**
   * Maps each page number to the frame holding it; an entry is dropped when its frame is reused or
   * the page is released, so its size is the used-page count reported by the bean.
   */
  protected Map<Integer, Frame> pageNoToFrame;
  /**
   * Read in open(); open must run before fix or allocate, because fresh frames get a buffer of
   * this many bytes.
   */
  protected int                 pageSize;
  /**
   * Supplies victim frames, tracks fixes and lists all frames for flush().
   */
  protected Policy              policy;

  protected BlockSpace          blockSpace;
  protected int                 poolSize;
  /**
   * Counters updated inside the pool's synchronized methods and exposed through the management
   * bean.
   */
  protected BufferMXImpl        mxi;

  /**
   * The bean is registered with the boot loader during construction, before open() is called.
   */
  public BufferPool(BlockSpace blockSpace, Policy policy, int poolSize) throws BufferException {
    Logger.getLogger(getClass())
        .debug(
            String.format("buffer %s with %s pages created, for blockspace %s with policy %s",
                          getClass().getSimpleName(), poolSize, blockSpace.getId(),
                          policy.getClass().getSimpleName()));

    this.blockSpace = blockSpace;
    this.poolSize = poolSize;
    this.policy = policy;

    pageNoToFrame = new HashMap<Integer, Frame>();
    mxi = new BufferMXImpl();
    SamBootLoader.registerBufferManager(mxi);
  }

  /**
   * The policy comes from configuration through PolicyFactory, which throws when no policy or an
   * unknown one is configured.
   */
  public BufferPool(BlockSpace blockSpace, int poolSize) throws BufferException {
    this(blockSpace, PolicyFactory.createPolicy(poolSize), poolSize);
  }

  /**
   * An already open block space is not opened again, so repeated calls are harmless; pageSize is
   * only read here, and frame buffers sized from it are created lazily on first use.
   */
  public synchronized void open() throws BufferException {
    try {
      if (blockSpace.isClosed())
        blockSpace.open();
      pageSize = blockSpace.sizeOfBlock();
    } catch (StoreException e) {
      throw new BufferException(e, -1);
    }
  }

  /**
   * Dirty pages are written out before the block space is closed.
   */
  public synchronized void close() throws BufferException {
    flush();
    try {
      blockSpace.close();
    } catch (StoreException e) {
      throw new BufferException(e, -1);
    }
  }

  /**
   * Writes back every frame the policy lists as dirty, whether or not it is fixed; fix counts are
   * left unchanged.
   */
  public synchronized void flush() throws BufferException {
    for (Frame frame : policy.getFrames())
      if (frame.isDirty())
        flush(frame);
  }

  public boolean isUsed(int pageNo) {
    return blockSpace.isUsed(pageNo);
  }

  /**
   * Returns a cleared, fixed frame for a newly allocated block; the page number actually used is
   * the one blockSpace.allocate returns, which may differ from the argument.
   */
  public synchronized Page allocate(int pageNo) throws BufferException {
    Frame victim = policy.getVictim();

    if (victim == null)
      throw new BufferException("No free frame");

    // A frame with a page ID held another page: write it back if dirty and drop its old mapping
    // before reuse. A frame without one is fresh and gets a pageSize buffer.
    if (victim.getPageID() != null) {
      if (victim.isDirty())
        flush(victim);
      // Removes the old mapping only if it still points to this frame, so that a mapping of the
      // same page number to another frame is left in place.
      if (pageNoToFrame.get(victim.getPageNo()) == victim)
        pageNoToFrame.remove(victim.getPageNo());
    } else {
      victim.setPage(new byte[pageSize]);
    }

    try {
      pageNo = blockSpace.allocate(pageNo);
    } catch (StoreException e) {
      throw new BufferException(e, -1);
    }

    // No read takes place here: the new block's frame is cleared instead of fetched.
    victim.clear();
    victim.init(new PageID(blockSpace.getId(), pageNo));
    policy.fix(victim);
    ++mxi.fixCnt;

    pageNoToFrame.put(pageNo, victim);
    return victim;
  }

  /**
   * Discards the page without writing it: clearing the modified flag keeps a later flush from
   * writing it, one fix is undone, and the block goes back to the block space.
   */
  public synchronized void release(int pageNo) throws BufferException {
    Frame f = pageNoToFrame.get(pageNo);
    if (f != null) {
      if (f.getPage() != null)
        f.setModified(false);
      if (f.isFixed()) {
        policy.unfix(f);
        ++mxi.unfixCnt;
      }
      pageNoToFrame.remove(pageNo);
    }

    try {
      blockSpace.release(pageNo);
    } catch (StoreException e) {
      throw new BufferException(e, -1);
    }
  }

  /**
   * On a hit the mapped frame is used and hitCnt grows; on a miss faultCnt grows, a victim is
   * evicted and the block is read into it. Both paths end in policy.fix, so each call needs a
   * matching unfix.
   */
  public synchronized Page fix(int pageNo) throws BufferException {
    Frame frame = null;

    if ((frame = pageNoToFrame.get(pageNo)) != null)
      ++mxi.hitCnt;
    else {
      ++mxi.faultCnt;
      frame = policy.getVictim();
      if (frame == null) {
        throw new BufferException("No free frame");
      }
      if (frame.getPageID() != null) {
        if (frame.isDirty())
          flush(frame);
        if (pageNoToFrame.get(frame.getPageNo()) == frame)
          pageNoToFrame.remove(frame.getPageNo());
      } else {
        frame.setPage(new byte[pageSize]);
      }

      // init must come before fetch, because fetch reads the block named by the frame's page
      // number.
      frame.init(new PageID(blockSpace.getId(), pageNo));
      fetch(frame);
      // The mapping is added only after the read succeeds, so a failed fetch leaves pageNo
      // unmapped.
      pageNoToFrame.put(pageNo, frame);
    }
    policy.fix(frame);
    ++mxi.fixCnt;
    return frame;
  }

  /**
   * If the write fails, the exception is thrown before any state is reset, so the frame stays
   * dirty.
   */
  protected void flush(Frame frame) throws BufferException {
    try {
      blockSpace.write(frame.getPageNo(), frame.getPage());
    } catch (StoreException e) {
      throw new BufferException(e, -1);
    }

    frame.setModified(false);
    frame.setAssignedTo(null);
    policy.pageFlushed(frame);
    ++mxi.flushCnt;
  }

  protected void fetch(Frame frame) throws BufferException {
    try {
      blockSpace.read(frame.getPageNo(), frame.getPage());
    } catch (StoreException e) {
      throw new BufferException(e, -1);
    }

    frame.setModified(false);
    policy.pageFetched(frame);
  }

  /**
   * The page is cast back to Frame, so only pages handed out by fix or allocate are accepted.
   */
  public synchronized void unfix(Page p) {
    policy.unfix((Frame) p);
    ++mxi.unfixCnt;
  }

  protected class BufferMXImpl implements BufferPoolMXBean, UniqueObject {
    protected long flushCnt;
    protected long hitCnt;
    protected long faultCnt;
    protected long fixCnt;
    protected long unfixCnt;

    /**
     * Clears the hit, fault, fix and unfix counts; flushCnt keeps its value.
     */
    public void reset() {
      hitCnt = 0;
      faultCnt = 0;
      fixCnt = 0;
      unfixCnt = 0;
    }

    public long getFaultCnt() {
      return faultCnt;
    }

    public long getHitCnt() {
      return hitCnt;
    }

    public String getUniqueName() {
      return blockSpace.getId() + "";
    }

    public long getUnfixCnt() {
      return unfixCnt;
    }

    public long getFixCnt() {
      return fixCnt;
    }

    public String getPolicyName() {
      return policy.getClass().getSimpleName();
    }

    /**
     * Hits plus faults, e.g. 8 hits and 2 faults give 10 accesses.
     */
    public long getAccessCount() {
      return hitCnt + faultCnt;
    }

    /**
     * Pool size minus the mapped pages, e.g. 100 frames with 30 mapped give 70.
     */
    public long getFreePageCount() {
      return poolSize - pageNoToFrame.size();
    }

    public int getMBufferSize() {
      return poolSize;
    }

    public int getMContainerNo() {
      return blockSpace.getId();
    }

    public int getMPageSize() {
      return pageSize;
    }

    public long getTotalPageCount() {
      return poolSize;
    }

    public long getUsedPageCount() {
      return pageNoToFrame.size();
    }
  }
}
