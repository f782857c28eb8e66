/*
 * Exercises GenericLockServiceImpl with URIX modes on one LockName. Two transactions share an R
 * lock, the second releases it, and the first converts its lock to X. A further R request by the
 * second transaction must end in a TransactionException instead of being granted. The test timeout
 * of 5 s bounds the wait.
 */
package xtc.server.taSvc.locking.services;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.URIX;

public class GenericLockServiceImplTest {

  /**
   * An anonymous subclass; the lock is identified by this one instance.
   */
  private static final LockName KEY = new LockName() {
  };

  @Test(timeout = 5000)
  public void testConflictingRequestTimesOut() throws Exception {
    TaMgrImpl taMgr = new TaMgrImpl(null, null);
    XTCtransaction t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    XTCtransaction t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    GenericLockServiceImpl<URIX.Mode> service =
      new GenericLockServiceImpl<URIX.Mode>("test", 200, 10);
    assertTrue(service.getClient(t1).request(KEY, LockClass.COMMIT_DURATION, URIX.Mode.R, false));
    // a reader joins a reader, the same transaction converts to exclusive
    assertTrue(service.getClient(t2).request(KEY, LockClass.SHORT_DURATION, URIX.Mode.R, false));
    // t2's reader lock must be released first, or t1's conversion to X would conflict with it.
    service.unlock(t2, KEY, KEY);
    assertTrue(service.getClient(t1).request(KEY, LockClass.SHORT_DURATION, URIX.Mode.X, false));
    try {
      // This conflicts with t1's X lock, so it waits and then throws TransactionException, which
      // the catch below accepts.
      service.getClient(t2).request(KEY, LockClass.INSTANT_DURATION, URIX.Mode.R, false);
      fail("conflicting request granted");
    } catch (TransactionException e) {
      // expected: timed out
    }
  }
}
