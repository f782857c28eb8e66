/*
 * Implements LISTINDEX/LI, which asks the server for the indexes of one stored document and
 * returns the reply text unchanged.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implements ListIndex
 */
public class ListIndex extends AbstractCommand {

  public final static String[] NAMES = { "LISTINDEX", "LI" };
  private final static String USAGE = "LISTINDEXES/LI <storedDocName>";
  private final static String INFO = "Lists all indexes for the given document";
  private final static String HELP = null;

  public ListIndex() {
    super(NAMES, USAGE, INFO, HELP);
  }
  
  @Override
  public XTCxqueryResult call(XTCconnection conn, String... args)
      throws XTCexception {
    // Exactly one argument, the document name, is required; anything else returns the usage text.
    if (args.length != 1)
      return new XTCxqueryResult(USAGE);
    
    String storedDocName = args[0];
    // The current directory string is prepended with no separator added, so the name is always
    // resolved relative to it.
    String indexes = conn.listIndexes(conn.getCurrentDirectory()+storedDocName);
    return new XTCxqueryResult(indexes);
  }

}
