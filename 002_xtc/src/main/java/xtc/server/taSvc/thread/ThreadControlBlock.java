package xtc.server.taSvc.thread;

/**
 * Per-thread bookkeeping.
 */
public class ThreadControlBlock {

  /**
   * Each thread gets its own block, created on its first call to get.
   */
  private static final ThreadLocal<ThreadControlBlock> blocks =
    new ThreadLocal<ThreadControlBlock>() {
      @Override
      protected ThreadControlBlock initialValue() {
        return new ThreadControlBlock();
      }
    };

  /** The id of the thread, assigned by {@link IDAssigner}. */
  final int id = IDAssigner.counter.incrementAndGet();

  private int latchedCount;

  private int pageHintCounter;

  /**
   * Private, so blocks are obtained only through get, one per thread.
   */
  private ThreadControlBlock() {
  }

  /** Get the control block of the current thread. */
  public static ThreadControlBlock get() {
    // The block belongs to the calling thread; other threads get their own.
    return blocks.get();
  }

  /** Get the number of latches the thread holds. */
  public int getLatchedCount() {
    return latchedCount;
  }

  /** Reset the page hint counter of the thread. */
  public void clearPageHintCounter() {
    pageHintCounter = 0;
  }
}
