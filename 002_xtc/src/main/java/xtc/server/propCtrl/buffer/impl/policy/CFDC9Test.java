package xtc.server.propCtrl.buffer.impl.policy;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.impl.Frame;

public class CFDC9Test {
  
  int poolSize = 16;
  double win = 0.5;
  
  /**
   * Four pages per cluster, so 16 pages can give at most four dirty clusters.
   */
  int clusterSize = 4;

  CFDC9 policy;
  /**
   * Frame i holds page i, so indices match page and cluster numbers.
   */
  Frame frames[] = new Frame[poolSize];

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
  }

  @Before
  public void setUp() throws Exception {
    // Also sets the static cluster width of CFDC9 to 4 for every frame.
    policy = new CFDC9(poolSize, win, clusterSize);
    List frames = policy.getFrames();
    int i = 0;
    for (Frame frame : (List<Frame>)frames) {
      frame.init(new PageID(0, i));
      this.frames[i++] = frame;
    }
    
  }

  @After
  public void tearDown() throws Exception {
    policy = null;
    Arrays.fill(frames, null);
    
  }

  @Test
  public final void testFix() {
    // fixed frame should never be returned as victim
    policy.fix(frames[0]);
    for (int i = 0; i < poolSize * 2; i++) {
        Frame victim = policy.getVictim();
        Assert.assertTrue("frame 0 should not be returned ", victim != frames[0]);
        policy.fix(victim);
        policy.unfix(victim);
    }
    
  }
  
  @Test
  public final void testGetVictim() {
      // touch every frame once
      for (int i = 0; i < poolSize; i++) {
          Frame frame = frames[i];
          policy.fix(frame);
          policy.unfix(frame);
      }
      
      // frame 0 should be now the LRU frame
      Assert.assertTrue("frame 0 is the LRU ", frames[0] == policy.getVictim());
      // touch it
      policy.fix(frames[0]);
      // Writing marks the frame dirty, so once it is demoted from normal it joins a dirty cluster.
      frames[0].replacePage(new byte[4096]);
      policy.unfix(frames[0]);
      // go throw all frames, make them dirty
      Frame frame = null;
      // Each victim is taken from clean, and the promotion demotes the dirty tail of normal into
      // the clusters.
      for (int i = 1; i < poolSize; i++) {
          frame = policy.getVictim();
          policy.fix(frame);
          frame.replacePage(new byte[4096]);
          policy.unfix(frame);
      }
      
      // the clean frames are used up in order, so the last victim is the last frame
      Assert.assertTrue("the last victim should be frame[" + (poolSize - 1) + "] ", frames[poolSize - 1] == frame);
      // two clusteres are created, the size of the clusters is 4
      Assert.assertTrue("two clusteres formed ", policy.dirty.clusters.size() == 2);
      
      // getting the victims starts from cluster 0, thus, frame[0] is first chosen
      Assert.assertTrue("frame 0 from a cluster will be chosen", frames[0] == policy.getVictim());
      // the second chosen is frame[1]
      Assert.assertTrue("frame 1 from a cluster will be chosen", frames[1] == policy.getVictim());
      
  }

}
