package xtc.server.docStatInfo;

import xtc.server.XTCexception;

/**
 * The exception raised by the XTCdocStatInfo component in result of erroneous behavior.
 */
public class DocStatException extends XTCexception {
  private static final long serialVersionUID = 1L;

  /**
   * Takes a message only; no cause can be attached.
   */
  public DocStatException(String msg) {
    super(msg);
  }

}
