package xtc.server.taSvc.locking.services;

import xtc.server.taSvc.XTCtransaction;

/**
 * A lock service: a lock table of its own.
 */
public interface LockService {

  /** The name of this service. */
  public String getName();

  /** A readable dump of the lock table: names, holders and waiters. */
  public String listLocks();

  /** Release every lock the transaction holds in this service and wake the waiters. */
  public void release(XTCtransaction tx);
}
