/*
 * A writer and an UNCOMMITTED reader ask for locks on the same node. First they use an edge lock
 * service with the RUX protocol, then a node lock service with TaDOM3Plus. The writer takes
 * exclusive locks each time. The reader's shared requests must return within the 5 s test timeout.
 */
package xtc.server.taSvc.locking.services;

import org.junit.Test;

import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.protocol.RUXEdgeLockProtocol;
import xtc.server.taSvc.locking.protocol.TaDOM3Plus;
import xtc.server.taSvc.locking.services.EdgeLockService.Edge;

/**
 * A reader under UNCOMMITTED takes no read locks, so it does not wait for a writer (the lock
 * services would wait 40 s).
 */
public class UncommittedReadTest {

  @Test(timeout = 5000)
  public void testUncommittedReaderDoesNotWaitForWriter() throws Throwable {
    // Without a log or buffer manager, only transaction IDs and isolation levels are used here.
    TaMgrImpl taMgr = new TaMgrImpl(null, null);
    XTCtransaction writer = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    XTCtransaction reader = taMgr.begin(IsolationLevel.UNCOMMITTED, null, false);
    XTCdeweyID node = new XTCdeweyID(7, new int[] {1, 3}, 2);

    EdgeLockService els = new EdgeLockServiceImpl<>(new RUXEdgeLockProtocol(), "test", 100, 10);
    els.lockEdgeExclusive(writer, node, Edge.NEXT_SIBLING);
    // This is the same edge the writer holds exclusively; under UNCOMMITTED it must return without
    // waiting.
    els.lockEdgeShared(reader, node, Edge.NEXT_SIBLING);

    NodeLockService nls = new NodeLockServiceImpl<>(new TaDOM3Plus(), "test", 100, 10, null);
    nls.lockTreeExclusive(writer, node, LockClass.COMMIT_DURATION, false);
    // The shared tree request comes after the writer's exclusive tree lock on the same node and
    // must also return at once.
    nls.lockTreeShared(reader, node, LockClass.SHORT_DURATION, false);
  }
}
