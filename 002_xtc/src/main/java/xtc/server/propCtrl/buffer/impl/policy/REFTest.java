/*
 * JUnit tests for the REF replacement policy: one checks the sizes set up by its constructor, the
 * other runs a BufferPool of eight frames over a DefaultBlockSpace with REF as its policy. The
 * pool allocates, unfixes and re-fixes pages, and after each step the test reads REF's lists vw,
 * lru, vb.vp and vb.pageCounts directly to check where each page ended up. Each test builds its
 * own objects.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;

public class REFTest {

  /**
   * The four JUnit hooks are empty, so nothing is shared or reset between tests.
   */
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
  }

  @Before
  public void setUp() throws Exception {
  }

  @After
  public void tearDown() throws Exception {
  }

  /**
   * Test method for {@link xtc.server.propCtrl.buffer.impl.policy.REF#REF(int, double, int, int)}.
   */
  @Test
  public final void testREF() {
    REF ref = new REF(8, .75, 2, 4);

    // 8 * 0.75 = 6 frames belong to the volatile window.
    Assert.assertTrue(ref.vw.size() == 6);

    // The fourth constructor argument is expected to end up as blockSize.
    Assert.assertTrue(ref.blockSize == 4);
  }

  @Test
  public final void testGetVictim() throws BufferException,
      StoreException {
    final REF ref = new REF(8, .75, 2, 4);
    BlockSpace bs;

    bs = new DefaultBlockSpace("/dev/shm/volatile/workbench", 0);
    bs.create(4096, 16, 1.0);

    BufferPool bufferPool = new BufferPool(bs, ref, 8);
    bufferPool.open();

    // Fill the pool with eight distinct pages
    bufferPool.unfix(bufferPool.allocate(8));
    bufferPool.unfix(bufferPool.allocate(12));
    bufferPool.unfix(bufferPool.allocate(3));
    bufferPool.unfix(bufferPool.allocate(4));
    bufferPool.unfix(bufferPool.allocate(9));
    bufferPool.unfix(bufferPool.allocate(13));
    bufferPool.unfix(bufferPool.allocate(1));
    bufferPool.unfix(bufferPool.allocate(5));

    // Pages arrive in the order 8, 12, 3, 4, 9, 13, 1, 5, so page 8, the oldest, should sit at the
    // tail of vw.
    Assert.assertTrue(((Frame) ref.vw.peekLast()).getPageNo() == 8);

    // Ensure that 5 is under the control of the LRU
    Assert.assertTrue(((Frame) ref.lru.peekFirst()).getPageNo() == 5);

    // Allocating further pages forces victims to be chosen
    bufferPool.unfix(bufferPool.allocate(2));
    bufferPool.unfix(bufferPool.allocate(6));
    bufferPool.unfix(bufferPool.allocate(10));
    bufferPool.unfix(bufferPool.allocate(14));

    // After four more allocations, page 3, the third page first allocated, is now at vw's tail,
    // and the newest page, 14, heads lru.
    Assert.assertEquals(Integer.valueOf(3), Integer.valueOf(((Frame) ref.vw.peekLast()).getPageNo()));
    Assert.assertEquals(Integer.valueOf(14), Integer.valueOf(((Frame) ref.lru.peekFirst()).getPageNo()));

    bufferPool.unfix(bufferPool.allocate(15));

    // Allocating page 15 leaves a single frame in vw and puts page 4 at the tail of vb.vp.
    Assert.assertEquals(Integer.valueOf(1), Integer.valueOf(ref.vw.size()));
    Assert.assertEquals(Integer.valueOf(4), Integer.valueOf(((Frame) ref.vb.vp.peekLast()).getPageNo()));
    Assert.assertEquals(Integer.valueOf(10), Integer.valueOf(((Frame) ref.vw.peekLast()).getPageNo()));
    Assert.assertEquals(Integer.valueOf(15), Integer.valueOf(((Frame) ref.lru.peekFirst()).getPageNo()));

    // Re-fixing page 4 takes it out of the victim buffer
    bufferPool.unfix(bufferPool.fix(4));
    // After the re-fix, page 1 is at vb.vp's tail, vw grows back to two frames, and vb keeps four
    // pages with two page counts.
    Assert.assertEquals(Integer.valueOf(1), Integer.valueOf(((Frame) ref.vb.vp.peekLast()).getPageNo()));
    Assert.assertEquals(Integer.valueOf(2), Integer.valueOf(ref.vw.size()));
    Assert.assertEquals(Integer.valueOf(2), Integer.valueOf(ref.vb.pageCounts.size()));
    Assert.assertEquals(Integer.valueOf(4), Integer.valueOf(ref.vb.vp.size()));
  }

}
