/*
 * Implements MKDIR/MD, which creates one directory on the server from the single argument. On
 * success the result is an empty string; a wrong argument count returns a message with the usage
 * text instead.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class MakeDirectory extends AbstractCommand {

  public static final String[] NAMES = { "MKDIR", "MD" };
  private static final String  USAGE = "MKDIR <mkdir>";
  private static final String  INFO  = "Creates a new directory";
  private static final String  HELP  = "Creates a new directory";
  
  public MakeDirectory() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... args) throws XTCexception {
    String result = "";
    
    if(args.length == 1 && args[0] != null) {
      // Server errors propagate as XTCexception, so reaching the return means the call completed.
      conn.createDirectory(args[0]);
    } else {
      String msg = "Invalid directory parameter \n\n" + getUsage();
      result = msg;
    }

    return new XTCxqueryResult(result);
  }
}
