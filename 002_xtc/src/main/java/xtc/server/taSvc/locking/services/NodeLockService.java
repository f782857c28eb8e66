package xtc.server.taSvc.locking.services;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;

/**
 * Locks on the nodes of documents. The flag of the requests is passed through by the callers
 * (always false there); the requests are ordinary waiting requests.
 */
public interface NodeLockService extends LockService {

  /** Lock the node for reading. */
  public void lockNodeShared(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception;

  /** Lock the node for reading with intent to write it. */
  public void lockNodeUpdate(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception;

  /** Lock the node for writing. */
  public void lockNodeExclusive(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception;

  /** Lock the node and its subtree for reading. */
  public void lockTreeShared(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception;

  /** Lock the node and its subtree for reading with intent to write. */
  public void lockTreeUpdate(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception;

  /** Lock the node and its subtree for writing. */
  public void lockTreeExclusive(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception;

  /** Lock all children of the node for reading. */
  public void lockLevelShared(XTCtransaction tx, XTCdeweyID node, LockClass cls, boolean flag)
    throws XTCexception;

  /** Lock for writing a child of the node that is not known yet. */
  public void lockLevelPartExclusive(XTCtransaction tx, XTCdeweyID node, LockClass cls,
                                     boolean flag) throws XTCexception;

  /** Drop the short-duration locks the transaction took for the node. */
  public void unlockNode(XTCtransaction tx, XTCdeweyID node) throws XTCexception;

  public boolean supportsExclusiveTreeLock(XTCtransaction tx);

  public boolean supportsSharedLevelLock(XTCtransaction tx);

  public boolean supportsSharedTreeLock(XTCtransaction tx);
}
