package xtc.server.taSvc.locking.services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockControlBlock;
import xtc.server.taSvc.locking.LockMode;
import xtc.server.taSvc.locking.LockName;

/**
 * A blocking lock table. Per name and transaction, the commit-duration mode and the short-duration
 * modes are kept apart, so unlocking never drops a commit-duration lock. Conflicting requests wait
 * first come, first served (conversions of holders go first) up to the timeout, which resolves
 * deadlocks.
 *
 * @param <M> The lock mode type.
 */
public class GenericLockServiceImpl<M extends LockMode<M>> implements LockService {

  /** What one transaction holds on one name. */
  private class Holding {
    M commit;
    /** Short-duration modes by the key that requested them. */
    final Map<Object, M> shorts = new HashMap<Object, M>();

    M mode() {
      M mode = commit;
      for (M m : shorts.values()) {
        mode = (mode == null) ? m : mode.join(m);
      }
      return mode;
    }

    boolean isEmpty() {
      return commit == null && shorts.isEmpty();
    }
  }

  /** A waiting request. */
  private class Waiter {
    final XTCtransaction tx;
    final M mode;

    Waiter(XTCtransaction tx, M mode) {
      this.tx = tx;
      this.mode = mode;
    }
  }

  /** The lock of one name. */
  private class Entry {
    final Map<XTCtransaction, Holding> holders = new LinkedHashMap<XTCtransaction, Holding>();
    final LinkedList<Waiter> waiters = new LinkedList<Waiter>();
  }

  /** The requests of one transaction in this service. */
  public class LockClient {
    private final XTCtransaction tx;
    private final Set<LockName> names = new HashSet<LockName>();

    LockClient(XTCtransaction tx) {
      this.tx = tx;
    }

    /**
     * Request the mode on the name for the transaction of this client.
     *
     * @param requestToHolder Passed through by the callers; an ordinary waiting request.
     * @return true when granted.
     * @throws TransactionException on timeout.
     */
    public boolean request(LockName name, LockClass cls, M mode, boolean requestToHolder)
      throws TransactionException {
      return lock(tx, name, name, cls, mode);
    }
  }

  private final String name;

  private final int timeout;

  private final int pollInterval;

  private final Map<LockName, Entry> table = new HashMap<LockName, Entry>();

  private final Map<XTCtransaction, LockClient> clients = new HashMap<XTCtransaction, LockClient>();

  /**
   * @param name The name of the service.
   * @param timeout The longest wait of a request in ms.
   * @param pollInterval The longest time in ms between two checks of a waiting request.
   */
  public GenericLockServiceImpl(String name, int timeout, int pollInterval) {
    this.name = name;
    this.timeout = timeout;
    this.pollInterval = pollInterval;
  }

  public String getName() {
    return name;
  }

  /**
   * Get the client of the transaction in this service. The first call registers the service with
   * the transaction's lock control block.
   */
  protected synchronized LockClient getClient(XTCtransaction tx) {
    LockClient client = clients.get(tx);
    if (client == null) {
      client = new LockClient(tx);
      clients.put(tx, client);
      LockControlBlock lcb = tx.getLockCB();
      if (lcb != null) {
        lcb.register(this);
      }
    }
    return client;
  }

  /**
   * Grant the mode on the name to the transaction, waiting while other holders or earlier waiters
   * are in the way.
   *
   * @param key The key a short-duration lock is kept under, for {@link #unlock}.
   * @throws TransactionException on timeout or interrupt.
   */
  protected synchronized boolean lock(XTCtransaction tx, LockName name, Object key,
                                      LockClass cls, M mode) throws TransactionException {
    LockClient client = getClient(tx);
    Entry entry = table.get(name);
    if (entry == null) {
      entry = new Entry();
      table.put(name, entry);
    }
    Holding holding = entry.holders.get(tx);
    boolean conversion = (holding != null);
    M wanted = conversion ? holding.mode().join(mode) : mode;
    if (!grantable(entry, tx, wanted, conversion, null)) {
      Waiter waiter = new Waiter(tx, mode);
      if (conversion) {
        int pos = 0;
        for (Waiter w : entry.waiters) {
          if (!entry.holders.containsKey(w.tx)) {
            break;
          }
          pos++;
        }
        entry.waiters.add(pos, waiter);
      } else {
        entry.waiters.add(waiter);
      }
      long deadline = System.currentTimeMillis() + timeout;
      boolean granted = false;
      try {
        while (!grantable(entry, tx, wanted, conversion, waiter)) {
          long rest = deadline - System.currentTimeMillis();
          if (rest <= 0) {
            throw new TransactionException(
                "%s: lock request of %s for %s on %s timed out after %s ms. Locks: %s",
                this.name, tx.toShortString(), mode, name, timeout, listLocks());
          }
          wait(Math.min(rest, pollInterval));
        }
        granted = true;
      } catch (InterruptedException e) {
        throw new TransactionException(e, "%s: lock request of %s for %s on %s interrupted.",
            this.name, tx.toShortString(), mode, name);
      } finally {
        entry.waiters.remove(waiter);
        if (!granted && entry.holders.isEmpty() && entry.waiters.isEmpty()) {
          table.remove(name);
        }
        notifyAll();
      }
    }
    if (cls == LockClass.INSTANT_DURATION) {
      if (entry.holders.isEmpty() && entry.waiters.isEmpty()) {
        table.remove(name);
      }
      return true;
    }
    if (holding == null) {
      holding = new Holding();
      entry.holders.put(tx, holding);
      client.names.add(name);
    }
    if (cls == LockClass.COMMIT_DURATION) {
      holding.commit = (holding.commit == null) ? mode : holding.commit.join(mode);
    } else {
      M held = holding.shorts.get(key);
      holding.shorts.put(key, (held == null) ? mode : held.join(mode));
    }
    return true;
  }

  private boolean grantable(Entry entry, XTCtransaction tx, M wanted, boolean conversion,
                            Waiter self) {
    for (Map.Entry<XTCtransaction, Holding> holder : entry.holders.entrySet()) {
      if (!holder.getKey().equals(tx) && !wanted.isCompatible(holder.getValue().mode())) {
        return false;
      }
    }
    if (!conversion) {
      for (Waiter w : entry.waiters) {
        if (w == self) {
          break;
        }
        if (!w.tx.equals(tx)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Drop the short-duration mode the transaction holds on the name under the key. Commit-duration
   * locks stay. A no-op if there is none.
   */
  protected synchronized void unlock(XTCtransaction tx, LockName name, Object key) {
    Entry entry = table.get(name);
    if (entry == null) {
      return;
    }
    Holding holding = entry.holders.get(tx);
    if (holding == null || holding.shorts.remove(key) == null) {
      return;
    }
    if (holding.isEmpty()) {
      entry.holders.remove(tx);
      LockClient client = clients.get(tx);
      if (client != null) {
        client.names.remove(name);
      }
      if (entry.holders.isEmpty() && entry.waiters.isEmpty()) {
        table.remove(name);
      }
    }
    notifyAll();
  }

  public synchronized void release(XTCtransaction tx) {
    LockClient client = clients.remove(tx);
    if (client == null) {
      return;
    }
    for (LockName n : client.names) {
      Entry entry = table.get(n);
      if (entry != null) {
        entry.holders.remove(tx);
        if (entry.holders.isEmpty() && entry.waiters.isEmpty()) {
          table.remove(n);
        }
      }
    }
    notifyAll();
  }

  public synchronized String listLocks() {
    StringBuilder builder = new StringBuilder();
    builder.append("Locks of ").append(name).append(':');
    for (Map.Entry<LockName, Entry> e : table.entrySet()) {
      builder.append("\n  ").append(e.getKey()).append(':');
      for (Map.Entry<XTCtransaction, Holding> h : e.getValue().holders.entrySet()) {
        builder.append(" holder ").append(h.getKey().toShortString());
        if (h.getValue().commit != null) {
          builder.append(' ').append(h.getValue().commit).append("/commit");
        }
        if (!h.getValue().shorts.isEmpty()) {
          builder.append(' ').append(h.getValue().shorts.values()).append("/short");
        }
        builder.append(';');
      }
      for (Iterator<Waiter> it = e.getValue().waiters.iterator(); it.hasNext(); ) {
        Waiter w = it.next();
        builder.append(" waiter ").append(w.tx.toShortString()).append(' ').append(w.mode).append(';');
      }
    }
    return builder.toString();
  }
}
