/*
 * Implements DELETE/DEL, which asks the server to remove the named document and reports the name
 * back. With no argument it returns the usage text, and extra arguments are ignored.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implements DELETE
 */
public class DeleteDocument extends AbstractCommand {

  public static final String[] NAMES   = {"DELETE", "DEL"};
  private static final String  USAGE   = "DEL <doc name>";
  private static final String  INFO    = "Delete a document from the server.";
  private static final String  HELP    = "Delete a document, identified by <doc name>, from the server.";

  public DeleteDocument() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... args) throws XTCexception {
    if (args.length < 1)
      return new XTCxqueryResult(USAGE);
    
    // The name is passed as typed, without the current directory prefix that some other commands
    // add; a failure propagates as XTCexception before the message is built.
    conn.delete(args[0]);
    return new XTCxqueryResult(args[0] + " deleted.");
  }

}
