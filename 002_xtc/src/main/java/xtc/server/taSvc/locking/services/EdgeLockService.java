package xtc.server.taSvc.locking.services;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Locks on the edges between nodes and on the attribute names of a node. The duration follows the
 * transaction's isolation level.
 */
public interface EdgeLockService extends LockService {

  /** The edges of a node. */
  public enum Edge {
    FIRST_CHILD, LAST_CHILD, NEXT_SIBLING, PREV_SIBLING
  }

  public void lockEdgeShared(XTCtransaction tx, XTCdeweyID node, Edge edge) throws XTCexception;

  public void lockEdgeShared(XTCtransaction tx, XTCdeweyID node, String attName)
    throws XTCexception;

  public void lockEdgeUpdate(XTCtransaction tx, XTCdeweyID node, Edge edge) throws XTCexception;

  public void lockEdgeUpdate(XTCtransaction tx, XTCdeweyID node, String attName)
    throws XTCexception;

  public void lockEdgeExclusive(XTCtransaction tx, XTCdeweyID node, Edge edge)
    throws XTCexception;

  public void lockEdgeExclusive(XTCtransaction tx, XTCdeweyID node, String attName)
    throws XTCexception;

  /** Drop the short-duration lock of the transaction on the edge. */
  public void unlockEdge(XTCtransaction tx, XTCdeweyID node, Edge edge) throws XTCexception;

  /** Drop the short-duration lock of the transaction on the attribute name. */
  public void unlockEdge(XTCtransaction tx, XTCdeweyID node, String attName) throws XTCexception;
}
