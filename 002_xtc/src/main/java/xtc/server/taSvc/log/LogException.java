/*
 * Lets the transaction log report failures as a kind of TransactionException, so callers catching
 * that type also catch log errors; every constructor forwards its arguments unchanged to the
 * matching superclass constructor.
 */
package xtc.server.taSvc.log;

import xtc.server.taSvc.TransactionException;

/**
 * The exception thrown by the transaction log.
 */
public class LogException extends TransactionException {

  public LogException(int error, String format, Object... arguments) {
    super(error, format, arguments);
  }

  public LogException(int error, Throwable cause, String format, Object... arguments) {
    super(error, cause, format, arguments);
  }

  public LogException(int error, Throwable cause) {
    super(error, cause);
  }

  public LogException(String format, Object... arguments) {
    super(format, arguments);
  }

  public LogException(Throwable cause, String format, Object... arguments) {
    super(cause, format, arguments);
  }
}
