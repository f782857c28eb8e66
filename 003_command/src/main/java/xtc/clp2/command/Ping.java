/*
 * Implements PING, which uses XTCdriver.ping to check whether a server answers at the connection's
 * host and port. A reachable server gives an empty result; otherwise the message names the host
 * and port that were tried. Arguments are ignored.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Ping extends AbstractCommand {

  public final static String[] NAMES = { "PING" };
  private final static String  USAGE = NAMES[0];
  private final static String  INFO  = "Pings the XTCserver";
  private final static String  HELP  = null;

  public Ping() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... args)
      throws XTCexception {
    // Only the host and port are read from conn; the check goes through the static driver method
    // rather than through the connection object.
    if (XTCdriver.ping(conn.getHost(), conn.getPort()))
      return new XTCxqueryResult("");
    else
      return new XTCxqueryResult(String.format(
          "XTC Server not reachable at %s:%s", conn.getHost(), conn.getPort()));
  }

}
