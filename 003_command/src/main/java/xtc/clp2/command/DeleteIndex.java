/*
 * Implements DELETEINDEX/DI, which parses a numeric index ID from the single argument, asks the
 * server to drop that index, and returns the server's reply text as the result.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implements deleteIndex command.
 * 
 */
public class DeleteIndex extends AbstractCommand {

    public final static String[] NAMES   = { "DELETEINDEX", "DI" };
    private final static String  USAGE   = "DELETEINDEX <indexID>";
    private final static String  INFO    = "Deletes an indexes";
    private final static String  HELP    = null;

    public DeleteIndex() {
        super(NAMES, USAGE, INFO, HELP);
    }

    @SuppressWarnings("null")
    @Override
    public XTCxqueryResult call(XTCconnection conn, String... args)
            throws XTCexception {
        // Exactly one argument is accepted; zero or several give the usage text.
        if (args.length != 1)
            return new XTCxqueryResult(USAGE);

        int indexID = -1;
        try {
            // Non-numeric input such as "abc" is rethrown as an XTCexception naming this class and
            // the bad value, so callers see a command error instead of NumberFormatException.
            indexID = Integer.valueOf(args[0]);
        }
        catch (NumberFormatException e) {
            throw new XTCexception(this.getClass().getName()
                    + " no valid IndexID " + args[0]);
        }
        // The string returned by deleteIndex is shown verbatim as the command result.
        String indexes = conn.deleteIndex(indexID);
        return new XTCxqueryResult(indexes);
    }

}
