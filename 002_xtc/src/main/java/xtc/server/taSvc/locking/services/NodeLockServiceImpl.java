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
 * Node locks taken on the document of the node with the read, update and exclusive modes of the
 * protocol; read locks only under {@code shortReadLocks()}. Short-duration locks are kept per node,
 * so unlocking a node drops only what that node added.
 *
 * @param <M> The lock mode type of the protocol.
 */
public class NodeLockServiceImpl<M extends LockMode<M>> extends GenericLockServiceImpl<M>
  implements NodeLockService {

  /** The longest wait of a lock request in ms. */
  static final int TIMEOUT = 40000;

  /** The longest time in ms between two checks of a waiting request. */
  static final int POLL_INTERVAL = 10;

  /** The lock name of a document. */
  private static class DocumentLockName implements LockName {
    private final int docID;

    DocumentLockName(int docID) {
      this.docID = docID;
    }

    @Override
    public boolean equals(Object obj) {
      return (obj instanceof DocumentLockName) && ((DocumentLockName) obj).docID == docID;
    }

    @Override
    public int hashCode() {
      return docID;
    }

    @Override
    public String toString() {
      return "doc " + docID;
    }
  }

  private final LockProtocol<M> protocol;

  /**
   * @param protocol The lock protocol.
   * @param name The name of the service.
   * @param maxLocks Sizing hint, not enforced.
   * @param maxTransactions Sizing hint, not enforced.
   * @param unused Always null at the callers.
   */
  public NodeLockServiceImpl(LockProtocol<M> protocol, String name, int maxLocks,
                             int maxTransactions, Object unused) {
    super(name, TIMEOUT, POLL_INTERVAL);
    this.protocol = protocol;
  }

  private void lockNode(XTCtransaction tx, XTCdeweyID node, LockClass cls, M mode)
    throws XTCexception {
    try {
      lock(tx, new DocumentLockName(node.getDocID()), node, cls, mode);
    } catch (TransactionException e) {
      throw new XTCexception(e);
    }
  }

  public void lockNodeShared(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception {
    if (tx.getIsolationLevel().shortReadLocks()) {
      lockNode(tx, node, cls, protocol.shared());
    }
  }

  public void lockNodeUpdate(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception {
    lockNode(tx, node, cls, protocol.update());
  }

  public void lockNodeExclusive(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception {
    lockNode(tx, node, cls, protocol.exclusive());
  }

  public void lockTreeShared(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception {
    if (tx.getIsolationLevel().shortReadLocks()) {
      lockNode(tx, node, cls, protocol.shared());
    }
  }

  public void lockTreeUpdate(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception {
    lockNode(tx, node, cls, protocol.update());
  }

  public void lockTreeExclusive(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception {
    lockNode(tx, node, cls, protocol.exclusive());
  }

  public void lockLevelShared(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception {
    if (tx.getIsolationLevel().shortReadLocks()) {
      lockNode(tx, node, cls, protocol.shared());
    }
  }

  public void lockLevelPartExclusive(XTCtransaction tx, XTCdeweyID node, LockClass cls,
                                     boolean flag) throws XTCexception {
    lockNode(tx, node, cls, protocol.exclusive());
  }

  public void unlockNode(XTCtransaction tx, XTCdeweyID node) throws XTCexception {
    unlock(tx, new DocumentLockName(node.getDocID()), node);
  }

  public boolean supportsExclusiveTreeLock(XTCtransaction tx) {
    return true;
  }

  public boolean supportsSharedLevelLock(XTCtransaction tx) {
    return true;
  }

  public boolean supportsSharedTreeLock(XTCtransaction tx) {
    return true;
  }
}
