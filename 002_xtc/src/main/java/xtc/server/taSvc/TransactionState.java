package xtc.server.taSvc;

/**
 * The state of the transaction.
 */
public enum TransactionState {
  /**
   * The transaction aborted, but a rollback is still needed.
   */
  ABORTED(true),
  /**
   * The transaction is being rolled back.
   */
  ROLLBACK(true),
  /**
   * The transaction is still running.
   */
  RUNNING(true),
  /**
   * The transaction is unmanaged, that is, it is not running under
   * the transaction manager and we do not have control over it.
   */
  UNMANAGED(false),
  /**
   * The transaction committed successfully.
   */
  COMMITTED(false),
  /**
   * The transaction rolled back (abort, deadlock).
   */
  ROLLEDBACK(false);

  /**
   * A flag showing that the transaction is still active, that is
   * commit or rollback are still possible in this state.
   */
  private final boolean active;

  /**
   * Create a new state.
   */
  TransactionState(boolean active) {
    this.active = active;
  }

  /**
   * A flag showing that the transaction is still active, that is
   * commit or rollback are still possible in this state.
   */
  public boolean isActive() {
    // ABORTED, ROLLBACK and RUNNING are active. UNMANAGED, COMMITTED and ROLLEDBACK are not, so an
    // unmanaged transaction counts as inactive here.
    return active;
  }
}
