package xtc.server.taSvc.locking.protocol;

import xtc.server.taSvc.locking.LockMode;

/**
 * Read, update and exclusive locks. An update lock is granted next to read locks but no read
 * lock is granted next to an update lock, so the update holder converts to exclusive once the
 * readers have left.
 */
public class RUXEdgeLockProtocol implements LockProtocol<RUXEdgeLockProtocol.Mode> {

  /** The lock modes, ordered by strength. */
  public enum Mode implements LockMode<Mode> {
    /** Read. */
    R,
    /** Read with intent to write. */
    U,
    /** Exclusive. */
    X;

    public boolean isCompatible(Mode held) {
      return this != X && held == R;
    }

    public Mode join(Mode other) {
      return (compareTo(other) >= 0) ? this : other;
    }
  }

  public RUXEdgeLockProtocol() {
  }

  public Mode shared() {
    return Mode.R;
  }

  public Mode update() {
    return Mode.U;
  }

  public Mode exclusive() {
    return Mode.X;
  }
}
