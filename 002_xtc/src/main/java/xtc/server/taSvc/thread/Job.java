package xtc.server.taSvc.thread;

/**
 * A unit of work run by the {@link JobScheduler}.
 */
public abstract class Job {

  /**
   * Volatile because a worker thread sets it and the scheduling thread reads it.
   */
  private volatile Throwable throwable;

  public Job() {
  }

  /** Do the work of this job. */
  public abstract void doWork() throws Throwable;

  /** Called by the scheduler after doWork, also when doWork failed. */
  public void cleanup() {
  }

  /** Record the failure of this job. */
  protected void setThrowable(Throwable t) {
    // The scheduler calls this only while no failure is recorded, so the first failure is kept.
    this.throwable = t;
  }

  /** The recorded failure or null. */
  public Throwable getThrowable() {
    return throwable;
  }
}
