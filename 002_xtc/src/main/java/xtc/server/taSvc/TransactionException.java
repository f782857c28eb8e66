/*
 * Each constructor forwards its error code, cause, format string and arguments unchanged to the
 * ServerException constructor with the same parameter list, so callers pick the variant matching
 * what they know about the failure.
 */
package xtc.server.taSvc;

import xtc.server.util.ServerException;

/**
 * The exception thrown by the transaction manager (TA) methods.
 */
public class TransactionException extends ServerException {
  /**
   * How the format string and its arguments become the message is decided by ServerException.
   */
  public TransactionException(int error, String format, Object... arguments) {
    super(error, format, arguments);
  }

  public TransactionException(int error, Throwable cause, String format, Object... arguments) {
    super(error, cause, format, arguments);
  }

  public TransactionException(int error, Throwable cause) {
    super(error, cause);
  }
  
  public TransactionException(String format, Object... arguments) {
    super(format, arguments);
  }
  
  public TransactionException(Throwable cause, String format, Object... arguments) {
    super(cause, format, arguments);
  }

}
