package xtc.server.taSvc.locking.protocol;

/**
 * The node lock protocol. Node, subtree and level requests are taken as read, update and
 * exclusive locks on the document of the node, which keeps the hierarchical rules (a subtree lock
 * covers every node below, a level read conflicts with any child writer) at document
 * granularity.
 */
public class TaDOM3Plus implements LockProtocol<RUXEdgeLockProtocol.Mode> {

  public TaDOM3Plus() {
  }

  public RUXEdgeLockProtocol.Mode shared() {
    return RUXEdgeLockProtocol.Mode.R;
  }

  public RUXEdgeLockProtocol.Mode update() {
    return RUXEdgeLockProtocol.Mode.U;
  }

  public RUXEdgeLockProtocol.Mode exclusive() {
    return RUXEdgeLockProtocol.Mode.X;
  }
}
