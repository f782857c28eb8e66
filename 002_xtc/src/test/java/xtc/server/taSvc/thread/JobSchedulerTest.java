/*
 * Checks the job scheduler in two ways. A job scheduled with true whose work throws makes schedule
 * return false, keeps the thrown object on the job and still runs its cleanup. Four jobs that
 * block, scheduled with false, do not stop a fifth, scheduled with true, from running and freeing
 * them.
 */
package xtc.server.taSvc.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JobSchedulerTest {

  @Test
  public void testWaitReportsFailureAfterCleanup() {
    final RuntimeException failure = new RuntimeException("failed");
    // A one-element array lets the anonymous job set a flag the test can read afterwards, since a
    // captured local must be effectively final.
    final boolean[] cleanedUp = new boolean[1];
    Job job = new Job() {
      @Override public void doWork() {
        throw failure;
      }

      @Override public void cleanup() {
        cleanedUp[0] = true;
      }
    };
    assertFalse(new JobScheduler().schedule(job, true));
    assertSame(failure, job.getThrowable());
    assertTrue(cleanedUp[0]);
  }

  /**
   * If the blocked jobs kept the fifth job from running, the test would hang; the timeout turns
   * that hang into a failure.
   */
  @Test(timeout = 10000)
  public void testBlockedJobsDoNotStarveOthers() throws InterruptedException {
    JobScheduler scheduler = new JobScheduler();
    final CountDownLatch release = new CountDownLatch(1);
    final CountDownLatch done = new CountDownLatch(4);
    for (int i = 0; i < 4; i++) {
      assertTrue(scheduler.schedule(new Job() {
        @Override public void doWork() throws Throwable {
          release.await();
          done.countDown();
        }
      }, false));
    }
    // This job brings release to zero, which frees all four waiting jobs; if it could not run
    // beside them, done would never reach zero.
    assertTrue(scheduler.schedule(new Job() {
      @Override public void doWork() {
        release.countDown();
      }
    }, true));
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }
}
