/*
 * Implements GETBLOB, which fetches a file stored on the server as a BLOB and has the connection
 * write it to the local file system. The optional second argument chooses the local file name;
 * without it the server-side name is reused. The result is only a confirmation naming the
 * destination.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * 
 * Implements a get command for retrieving a BLOB from the XTCServer
 */
public class GetBlob extends AbstractCommand {

    public final static String[] NAMES = { "GETBLOB" };
    private final static String  USAGE = "GETBLOB <fileName> [<destFileName>]";
    private final static String  INFO  =
                                               "Retrieve a BLOB from the server and store it in the file system local to the clp.";
    private final static String  HELP  =
                                               "The specified file which is stored as a BLOB is loaded and stored into the file system\n"
                                                       + "of the command line processor. Per default, the file is stored with the same name as the\n"
                                                       + "file is maintained in the XTCserver. Optionally, you can specify a new name with which\n"
                                                       + "the file is stored.\n"
                                                       + "The file must have been stored as a BLOB (command PUTBLOB or PB). In order to get an\n"
                                                       + "XML document use the command GET or G.\n";

    public GetBlob() {
        super(NAMES, USAGE, INFO, HELP);
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... args)
            throws XTCexception {
        // Both names remain null only on the usage path, which returns before they are used.
        String destFileName = null;
        String fileName = null;
        if (args.length < 1)
            return new XTCxqueryResult(USAGE);
        else if (args.length == 1) {
            fileName = args[0];
            destFileName = fileName;
        }
        else if (args.length > 1) {
            fileName = args[0];
            destFileName = args[1];
        }

        // Errors from the transfer propagate as XTCexception, so the confirmation is built only
        // after getBlob returns normally.
        conn.getBlob(fileName, destFileName);
        return new XTCxqueryResult("BLOB retrieved and saved under the name "
                + destFileName);
    }

}
