/*
 * Implements LOCKDEPTH, which parses an integer from the single argument and sets it as the lock
 * depth on the connection for transactions started afterwards. The help text states the accepted
 * range, but the value is passed on exactly as parsed. Any range check is left to setLockDepth.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implements LOCKDEPTH
 */
public class LockDepth extends AbstractCommand {

  public static final String[] NAMES  = { "LOCKDEPTH" };
  private static final String  USAGE  = "LOCKDEPTH <lock depth>";
  private static final String  INFO   = "Sets the maximum lock depth for the next transactions";
  private static final String  HELP   = "Sets the maximum lock depth for the next transaction that will be started. " +
                                     "The lock depth must be an integer >= -1. " +
                                     "The lock depth -1 forces an exclusive read/write access to all documents";

  public LockDepth() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... args) throws XTCexception {
    String id = "";
    String commandMsg = null;
    int depth = -1;
    if(args.length == 1 && args[0] != null) {
      try {
        // Parsing happens before setLockDepth, so a non-integer such as "two" never reaches the
        // connection and only yields the "Invalid lock depth" message. An XTCexception from
        // setLockDepth is not caught here.
        depth = Integer.parseInt(args[0]);
        conn.setLockDepth(depth);
        commandMsg = String.format("set lock depth '%s'", depth);
      } catch(NumberFormatException nfe) {
        commandMsg = String.format("Invalid lock depth '%s'", args[0]);
      }
    } else {
      // A missing argument or extra arguments give the usage text.
      commandMsg = id + "No lock depth provided \n\n" + getUsage();
    }

    return new XTCxqueryResult(commandMsg);
  }

}
