package xtc.server.taSvc.locking;

import java.util.LinkedHashSet;
import java.util.Set;

import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.LockService;

/**
 * The lock services holding locks for a transaction, so that its end releases them all.
 */
public class LockControlBlock {

  private final Set<LockService> services = new LinkedHashSet<LockService>();

  /** Register a lock service that holds locks for the transaction. */
  public synchronized void register(LockService service) {
    services.add(service);
  }

  /** Release all locks of the transaction in every registered service. */
  public void releaseAll(XTCtransaction tx) {
    LockService[] registered;
    synchronized (this) {
      registered = services.toArray(new LockService[services.size()]);
      services.clear();
    }
    for (LockService service : registered) {
      service.release(tx);
    }
  }
}
