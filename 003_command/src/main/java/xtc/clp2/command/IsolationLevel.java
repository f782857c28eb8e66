/*
 * Implements ISOLATIONLEVEL, which maps a level name given as the single argument onto the
 * Connection isolation-level constants and sets it on the connection for the next transaction.
 * Matching ignores case, so "committed" and "COMMITTED" both work. An unknown name or a wrong
 * argument count only produces a message and leaves the connection's level unchanged.
 */
package xtc.clp2.command;

import xtc.driver.Connection;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implements ISOLATIONLEVEL
 */
public class IsolationLevel extends AbstractCommand {

  public static final String[] NAMES  = { "ISOLATIONLEVEL" };
  private static final String  USAGE  = "ISOLATIONLEVEL <isolation level>";
  private static final String  INFO   = "Sets the isolation level for the next transactions";
  private static final String  HELP   = "Sets the isolation level for the next transaction that will be started. " +
                                     "XTC supports the following isolation levels:\n" +
                                     "SERIALIZABLE\n" +
                                     "REPEATABLE\n" +
                                     "COMMITTED\n" +
                                     "UNCOMITTED\n" +
                                     "NONE";

  public IsolationLevel() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... args) throws XTCexception {
    String commandMsg = null;
    // Exactly one non-null argument is required, so a two-word input such as "READ COMMITTED"
    // falls to the usage message.
    if(args.length == 1 && args[0] != null) {
      // levels are passed to the server as 0 (NONE) up to 4 (SERIALIZABLE)
      switch(args[0].toUpperCase()) {
      // A switch on a String compares with equals, so only these exact upper-cased spellings
      // match.
      case "NONE":
        conn.setIsolationLevel(Connection.ISOLATIONLEVEL_NONE);
        commandMsg = "Set isolation level NONE.\n";
        break;
        
      case "UNCOMMITTED":
        conn.setIsolationLevel(Connection.ISOLATIONLEVEL_UNCOMMITTED);
        commandMsg = "Set isolation level UNCOMMITTED.\n";
        break;

      case "COMMITTED":
        conn.setIsolationLevel(Connection.ISOLATIONLEVEL_COMMITTED);
        commandMsg = "Set isolation level COMMITTED.\n";
        break;
        
      case "REPEATABLE":
        conn.setIsolationLevel(Connection.ISOLATIONLEVEL_REPEATABLE);
        commandMsg = "Set isolation level REPEATABLE.\n";
        break;
        
      case "SERIALIZABLE":
        conn.setIsolationLevel(Connection.ISOLATIONLEVEL_SERIALIZABLE);
        commandMsg = "Set isolation level SERIALIZABLE.\n";
        break;      
        
      // An unrecognised name never touches the connection, so the previously set level stays in
      // effect.
      default:
        commandMsg = "Unknown isolation level " + args[0] + ".\n";
      }
    } else {
      commandMsg = "No isolation level provided \n\n" + getUsage();
    }

    return new XTCxqueryResult(commandMsg);
  }

}
