package xtc.server.taSvc;

/** An unchecked exception signalling the abort of a transaction. */
public class TransactionAbortException extends RuntimeException {
  /**
   * Unchecked, so it can propagate through methods that do not declare it.
   */
  public TransactionAbortException() {
    super();
  }
  public TransactionAbortException(String message, Throwable cause) {
    super(message, cause);
  }
  public TransactionAbortException(String message) {
    super(message);
  }
  public TransactionAbortException(Throwable cause) {
    super(cause);
  }
}
