/*
 * Implements EXECUTE/EX, which runs a named procedure on the server. The first argument is the
 * procedure name, every further argument is passed on as a string parameter, and the result comes
 * straight from executeProcedure.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public final class Execute extends AbstractCommand {
  
  public final static String[] NAMES   = { "EXECUTE", "EX" };
  private final static String  USAGE   = Execute.NAMES[0] + " <PROCEDURE> [PARAMS]*";
  private final static String  INFO    = "Executes a pre-compiled (parameterized) procedure/query plan";
  private final static String  HELP    = "Example: EXECUTE LIST   to list all available procedures";
  
  public Execute() {
    super(NAMES, USAGE, INFO, null);
  }
  
  @Override
  public XTCxqueryResult call(XTCconnection conn, String... args) throws XTCexception {
    XTCxqueryResult result = null;

    // With no arguments the usage text is returned instead of contacting the server.
    if (args.length < 1)
      result = new XTCxqueryResult(getUsage());
    else
      result = executePlan(conn, args);

    return result;
  }

  private XTCxqueryResult executePlan(XTCconnection conn, String... args) throws XTCexception {
    XTCxqueryResult result = null;
    
    // A null procedure name also yields a usage message instead of a server call.
    if(args.length >= 1 && args[0] != null) {
      final String procedure = args[0];
      // Parameters are the arguments after the name: for {"LIST"} the array is empty, and for
      // {"p","1","x"} it is {"1","x"}.
      final String[] params = new String[args.length-1];
      if (args.length > 1) System.arraycopy(args, 1, params, 0, args.length-1);
      result = conn.executeProcedure(procedure, params);
    } else {
      result = new XTCxqueryResult("No procedure specified\n\n" + getUsage());
    }
    
    return result;
  }
  
}
