package xtc.server.taSvc.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import xtc.server.config.Resource;
import xtc.server.config.RuntimeArgs;

/**
 * Runs jobs on worker threads. The pool grows as needed, so a job blocked on a lock never keeps the
 * commit that would free it from getting a worker. The workers are daemon threads since nobody
 * stops the scheduler.
 */
public class JobScheduler implements Resource {

  private final AtomicInteger threadCount = new AtomicInteger();

  /**
   * The cached pool has no thread limit, so a blocked job never holds back the commit that would
   * release it.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      // Thread numbers start at 1 and are never reused.
      Thread thread = new Thread(r, "JobScheduler-" + threadCount.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    }
  });

  public JobScheduler() {
  }

  public void init(RuntimeArgs args) {
  }

  /**
   * Schedule the job.
   *
   * @param job The job.
   * @param wait Whether to wait for the end of the job.
   * @return With wait, whether the job ended without a failure; else true.
   */
  public boolean schedule(final Job job, final boolean wait) {
    Future<?> future = executor.submit(new Runnable() {
      public void run() {
        // Failures are printed only when nobody waits; a waiting caller gets the result instead.
        execute(job, !wait);
      }
    });
    if (!wait) {
      return true;
    }
    boolean interrupted = false;
    // Get is retried after an interrupt so the caller always waits for the end of the job. The
    // interrupt flag is restored afterwards.
    while (true) {
      try {
        future.get();
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      } catch (Exception e) {
        if (job.getThrowable() == null) {
          job.setThrowable(e);
        }
        break;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    // True only if neither doWork, cleanup nor get recorded a failure.
    return job.getThrowable() == null;
  }

  private void execute(Job job, boolean print) {
    try {
      job.doWork();
    } catch (Throwable t) {
      // A failure of doWork is kept even if cleanup fails too.
      if (job.getThrowable() == null) {
        job.setThrowable(t);
      }
    } finally {
      try {
        // Cleanup runs whether doWork succeeded or not.
        job.cleanup();
      } catch (Throwable t) {
        if (job.getThrowable() == null) {
          job.setThrowable(t);
        }
      }
    }
    if (print && job.getThrowable() != null) {
      System.err.println(String.format("[%s] job %s failed:", Thread.currentThread().getName(),
          job.getClass().getName()));
      job.getThrowable().printStackTrace();
    }
  }
}
