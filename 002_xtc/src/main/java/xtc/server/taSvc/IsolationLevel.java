package xtc.server.taSvc;

/**
 * The isolation levels of a transaction, read as which locks it requests and how long it keeps
 * them. The numeric ids are those of the deprecated constants in {@link XTCtransaction} and of the
 * client side.
 */
public enum IsolationLevel {

  /** No read locks, write locks released early. */
  NONE(0, false, false, false),
  /** No read locks, long write locks. */
  UNCOMMITTED(1, false, false, true),
  /** Short read locks, long write locks. */
  COMMITTED(2, true, false, true),
  /** Long read and write locks. */
  REPEATABLE(3, true, true, true),
  /** Long read and write locks. */
  SERIALIZABLE(4, true, true, true);

  /**
   * This id is what fromID matches and getID returns. It must stay equal to the old constants and
   * to the client side.
   */
  private final int id;
  /**
   * Every level with long read locks also has this flag set, so it alone tells whether any read
   * locks are taken.
   */
  private final boolean shortReadLocks;
  /**
   * REPEATABLE and SERIALIZABLE have the same flags and differ only by id.
   */
  private final boolean longReadLocks;
  private final boolean longWriteLocks;

  IsolationLevel(int id, boolean shortReadLocks, boolean longReadLocks, boolean longWriteLocks) {
    this.id = id;
    this.shortReadLocks = shortReadLocks;
    this.longReadLocks = longReadLocks;
    this.longWriteLocks = longWriteLocks;
  }

  /**
   * Get the isolation level of the given id.
   *
   * @throws IllegalArgumentException if no level has this id.
   */
  public static IsolationLevel fromID(int id) {
    for (IsolationLevel level : values()) {
      if (level.id == id) {
        return level;
      }
    }
    // Any id outside 0 to 4 fails, e.g. 5 or -1.
    throw new IllegalArgumentException("Unknown isolation level " + id);
  }

  /** The numeric id of this level. */
  public int getID() {
    return id;
  }

  /** Whether read locks are requested at all. */
  public boolean shortReadLocks() {
    return shortReadLocks;
  }

  /** Whether read locks are kept until the end of the transaction. */
  public boolean longReadLocks() {
    return longReadLocks;
  }

  /** Whether write locks are kept until the end of the transaction. */
  public boolean longWriteLocks() {
    return longWriteLocks;
  }
}
