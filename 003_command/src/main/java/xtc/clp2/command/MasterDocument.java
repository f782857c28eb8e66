/*
 * Implements MASTER/M by running an XQuery that loads the server's master document and returning
 * it as a string result; any arguments are ignored.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * 
 * Implements M/MASTER command. Shows the master document on the server.
 */
public class MasterDocument extends AbstractCommand {

  public final static String[] NAMES = { "MASTER", "M" };
  private final static String  USAGE = "MASTER/M";
  private final static String  INFO  = "Displays the master document";
  private final static String  HELP  = "Displays the master document";

  public MasterDocument() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... args) throws XTCexception {
    // The query is a plain doc() call on the fixed name _master.xml, so the whole document comes
    // back in one STRING result.
    return conn.executeXQuery("doc(\"_master.xml\")", XTCxqueryResult.ResultType.STRING, false);
  }

}
