package xtc.server.taSvc.locking;

/**
 * How long a granted lock is held.
 */
public enum LockClass {
  /** Only waits until the mode is compatible, nothing is kept. */
  INSTANT_DURATION,
  /** Held until it is unlocked or the transaction ends. */
  SHORT_DURATION,
  /** Held until the transaction ends; unlocking does not release it. */
  COMMIT_DURATION
}
