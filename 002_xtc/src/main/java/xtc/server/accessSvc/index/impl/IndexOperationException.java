/*
 * Index operation failure carrying a message format with arguments, a numeric error code, or both,
 * and optionally a causing exception; every constructor passes its arguments to ServerException.
 */
package xtc.server.accessSvc.index.impl;

import xtc.server.util.ServerException;

public class IndexOperationException extends ServerException {
  public IndexOperationException(int errorCode, String messageFormat, Object... args) {
    super(errorCode, messageFormat, args);
  }

  public IndexOperationException(String messageFormat, Object... args) {
    super(messageFormat, args);
  }

  public IndexOperationException(Throwable cause, int errorCode) {
    super(errorCode, cause);
  }

  public IndexOperationException(Throwable cause, String messageFormat, Object... args) {
    super(cause, messageFormat, args);
  }
}
