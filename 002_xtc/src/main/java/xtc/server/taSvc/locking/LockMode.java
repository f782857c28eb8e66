package xtc.server.taSvc.locking;

/**
 * A lock mode that knows its compatibility and how it combines with another mode.
 *
 * @param <M> The mode type itself.
 */
public interface LockMode<M extends LockMode<M>> {

  /** Whether this mode may be granted while another transaction holds the given mode. */
  public boolean isCompatible(M held);

  /** The mode covering both this mode and the given one (conversion). */
  public M join(M other);
}
