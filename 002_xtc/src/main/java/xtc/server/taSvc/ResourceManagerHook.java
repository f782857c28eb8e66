package xtc.server.taSvc;

import xtc.server.XTCexception;

/**
 * A hook to register with the transaction manager. These hook in as
 * resource managers during the commit protocol.
 */
public interface ResourceManagerHook {

  /**
   * Prepare necessary for a transaction commit.
   *
   * @param transaction The transaction.
   */
  public void prepare(XTCtransaction transaction) throws XTCexception;

  /**
   * Roll back the part of a transaction held by the resource manager.
   *
   * @param transaction The transaction.
   */
  public void abort(XTCtransaction transaction) throws XTCexception;
}
