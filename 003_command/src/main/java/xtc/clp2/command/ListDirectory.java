/*
 * Implements LISTDIR/LS, which returns the server's listing text for the given directory. With no
 * argument it passes null, so the connection lists its default, which the help text describes as
 * the current working directory.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implements LISTDIR
 */
public class ListDirectory extends AbstractCommand {

  public final static String[] NAMES = { "LISTDIR", "LS" };
  private final static String  USAGE = "LS [<dir>]";
  private final static String  INFO  = "Lists the content of a directory";
  private final static String  HELP  = "Lists the content of a directory. Default is the current working directory";

  public ListDirectory() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... args) throws XTCexception {
    String id = "";
    String message = null;
    
    // More than one argument yields an error message with the usage text instead of a listing.
    if (args.length > 1) {
      message = id + "Invalid parameter count.\n\n" + getUsage();
    } else {
      // Zero arguments pass null, and one argument passes the name exactly as given.
      message = conn.listDirectory(args.length == 1 ? args[0] : null);
    }

    return new XTCxqueryResult(message);
  }

}
