package xtc.server.taSvc.locking.protocol;

import xtc.server.taSvc.locking.LockMode;

/**
 * A lock protocol supplies the modes for reading, reading with intent to write and writing.
 *
 * @param <M> The mode type.
 */
public interface LockProtocol<M extends LockMode<M>> {

  /** The mode of a read. */
  public M shared();

  /** The mode of a read with intent to write. */
  public M update();

  /** The mode of a write. */
  public M exclusive();
}
