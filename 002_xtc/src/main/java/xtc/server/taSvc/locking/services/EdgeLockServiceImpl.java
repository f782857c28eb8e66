package xtc.server.taSvc.locking.services;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockMode;
import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.LockProtocol;

/**
 * Edge locks per (node, edge) and (node, attribute name). Reads are locked only under
 * {@code shortReadLocks()} and held until commit under {@code longReadLocks()}, updates and writes
 * under {@code longWriteLocks()}, else until unlocked.
 *
 * @param <M> The lock mode type of the protocol.
 */
public class EdgeLockServiceImpl<M extends LockMode<M>> extends GenericLockServiceImpl<M>
  implements EdgeLockService {

  /** The lock name of an edge or an attribute name of a node. */
  private static class EdgeLockName implements LockName {
    private final XTCdeweyID node;
    private final Object edge;

    EdgeLockName(XTCdeweyID node, Object edge) {
      this.node = node;
      this.edge = edge;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof EdgeLockName)) {
        return false;
      }
      EdgeLockName other = (EdgeLockName) obj;
      return ((Object) node).equals(other.node) && edge.equals(other.edge);
    }

    @Override
    public int hashCode() {
      return node.hashCode() * 31 + edge.hashCode();
    }

    @Override
    public String toString() {
      return node + "/" + edge;
    }
  }

  private final LockProtocol<M> protocol;

  /**
   * @param protocol The lock protocol.
   * @param name The name of the service.
   * @param maxLocks Sizing hint, not enforced.
   * @param maxTransactions Sizing hint, not enforced.
   */
  public EdgeLockServiceImpl(LockProtocol<M> protocol, String name, int maxLocks,
                             int maxTransactions) {
    super(name, NodeLockServiceImpl.TIMEOUT, NodeLockServiceImpl.POLL_INTERVAL);
    this.protocol = protocol;
  }

  private void lockEdge(XTCtransaction tx, XTCdeweyID node, Object edge, M mode, boolean longLock)
    throws XTCexception {
    EdgeLockName name = new EdgeLockName(node, edge);
    try {
      lock(tx, name, name, longLock ? LockClass.COMMIT_DURATION : LockClass.SHORT_DURATION, mode);
    } catch (TransactionException e) {
      throw new XTCexception(e);
    }
  }

  public void lockEdgeShared(XTCtransaction tx, XTCdeweyID node, Edge edge) throws XTCexception {
    if (tx.getIsolationLevel().shortReadLocks()) {
      lockEdge(tx, node, edge, protocol.shared(), tx.getIsolationLevel().longReadLocks());
    }
  }

  public void lockEdgeShared(XTCtransaction tx, XTCdeweyID node, String attName)
    throws XTCexception {
    if (tx.getIsolationLevel().shortReadLocks()) {
      lockEdge(tx, node, attName, protocol.shared(), tx.getIsolationLevel().longReadLocks());
    }
  }

  public void lockEdgeUpdate(XTCtransaction tx, XTCdeweyID node, Edge edge) throws XTCexception {
    lockEdge(tx, node, edge, protocol.update(), tx.getIsolationLevel().longWriteLocks());
  }

  public void lockEdgeUpdate(XTCtransaction tx, XTCdeweyID node, String attName)
    throws XTCexception {
    lockEdge(tx, node, attName, protocol.update(), tx.getIsolationLevel().longWriteLocks());
  }

  public void lockEdgeExclusive(XTCtransaction tx, XTCdeweyID node, Edge edge)
    throws XTCexception {
    lockEdge(tx, node, edge, protocol.exclusive(), tx.getIsolationLevel().longWriteLocks());
  }

  public void lockEdgeExclusive(XTCtransaction tx, XTCdeweyID node, String attName)
    throws XTCexception {
    lockEdge(tx, node, attName, protocol.exclusive(), tx.getIsolationLevel().longWriteLocks());
  }

  public void unlockEdge(XTCtransaction tx, XTCdeweyID node, Edge edge) throws XTCexception {
    EdgeLockName name = new EdgeLockName(node, edge);
    unlock(tx, name, name);
  }

  public void unlockEdge(XTCtransaction tx, XTCdeweyID node, String attName) throws XTCexception {
    EdgeLockName name = new EdgeLockName(node, attName);
    unlock(tx, name, name);
  }
}
