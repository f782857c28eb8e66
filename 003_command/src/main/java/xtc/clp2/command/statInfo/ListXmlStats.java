package xtc.clp2.command.statInfo;

import java.util.ArrayList;
import java.util.Arrays;

import xtc.clp2.command.AbstractCommand;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * List the XML statistics structures currently stored for a document.
 *
 * <p>Syntax: LISTXMLSTATS &lt;docName&gt;
 *
 * <p>Aliases: lxs
 *
 */
public class ListXmlStats extends AbstractCommand {

   /**
    * The alias arrays for this command.
    */
   public static final String[] NAMES = {"LISTXMLSTATS", "LXS"};

   /**
    * Command usage.
    */
   private static final String USAGE = "LISTXMLSTATS <docName>";

   /**
    * Information about this command.
    */
   private static final String INFO = "List XML statistics structures currently stored for a document.";

   /**
    * Help text.
    */
   private static final String HELP = "List the current content of the list of descriptors " + "\n"
         + "of XML statistics structures gathered on a document." + "\n" + "General Command Sintax: " + "\t\t" + "LXS <docName>"
         + "\n\n" + " The following parameters are MANDATORY:" + "\n"
         + " <doc>: Indicates the document name from which the list of descriptors will be listed."
         + "\n";

   /**
    * Create the command object.
    */
   public ListXmlStats() {
      // Registers LISTXMLSTATS and LXS with the usage, info and help strings for the base command.
      super(NAMES, USAGE, INFO, HELP);
   }

   /**
    * Unlike the other statistics commands there is no argument count check, so an empty argument
    * list is still sent on and any complaint about a missing document name has to come from the
    * connection.
    */
   @Override
   public XTCxqueryResult call(XTCconnection cconnection, String... args) throws XTCexception {
      // Arguments are copied into a fresh ArrayList, so the connection may change the list without
      // touching the caller's array.
      String ret = cconnection.listXmlStats(new ArrayList<String>(Arrays.asList(args)));
      return new XTCxqueryResult(ret);
   }
}
