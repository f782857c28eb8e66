package xtc.server.taSvc.locking.protocol;

import xtc.server.taSvc.locking.LockMode;

/**
 * Read and exclusive key locks.
 */
public class URIX {

  /** The lock modes. */
  public enum Mode implements LockMode<Mode> {
    /** Read. */
    R,
    /** Exclusive. */
    X;

    public boolean isCompatible(Mode held) {
      return this == R && held == R;
    }

    public Mode join(Mode other) {
      return (this == X || other == X) ? X : R;
    }
  }
}
