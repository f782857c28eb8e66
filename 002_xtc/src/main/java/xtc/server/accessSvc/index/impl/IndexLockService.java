/*
 * Declares the lock callbacks a B+ index makes per operation. Each callback receives the
 * transaction, the page ID and the key bytes, and range upgrade and downgrade calls are also
 * declared. Every method reports failure by throwing IndexOperationException.
 */
package xtc.server.accessSvc.index.impl;

import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.LockService;

public interface IndexLockService extends LockService {
  boolean lockRead(XTCtransaction tx, PageID pid, byte[] key, byte[] value, boolean requestToHolder)
    throws IndexOperationException;

  /**
   * Insert and delete also receive low and high bound keys around the affected key.
   */
  boolean lockInsert(XTCtransaction tx, PageID pid, byte[] key, byte[] value,
                     byte[] loKey, byte[] hiKey, boolean requestToHolder)
    throws IndexOperationException;

  boolean lockDelete(XTCtransaction tx, PageID pid, byte[] key, byte[] value,
                     byte[] loKey, byte[] hiKey, boolean requestToHolder)
    throws IndexOperationException;

  boolean lockUpdate(XTCtransaction tx, PageID pid, byte[] key, byte[] value,
                     boolean requestToHolder)
    throws IndexOperationException;

  void upgradeLock(XTCtransaction tx, PageID pid, byte[] loKey, byte[] hiKey)
      throws IndexOperationException;

  void downgradeLock(XTCtransaction tx, PageID pid, byte[] loKey, byte[] hiKey)
        throws IndexOperationException;
}
