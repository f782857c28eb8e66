/*
 * Displays the contents of statistics structures already gathered for a document by forwarding the
 * arguments to the connection. call returns the usage line for fewer than two arguments. Otherwise
 * it passes all of them, copied into a list, to XTCconnection.viewXmlStats and wraps the reply
 * string in an XTCxqueryResult. The connection method handles selection by structure type, entry
 * number, * or all, and the -o output file; this class only checks the count.
 */
package xtc.clp2.command.statInfo;

import java.util.ArrayList;
import java.util.Arrays;

import xtc.clp2.command.AbstractCommand;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Display contents of statistics already gathered for a specific document.
 *
 * <p>Syntax: VIEWXMLSTATS &lt;docName&gt; &lt;struct_type* | entry#* | * | all&gt; [-o outputfilename]
 * <p>Aliases: VXS
 *
 */
public class ViewXmlStats extends AbstractCommand {

   /**
    * The alias arrays for this command.
    */
   public static final String[] NAMES = {"VIEWXMLSTATS", "VXS"};

   /**
    * Command usage.
    */
   private static final String USAGE = "VIEWXMLSTATS <docName> <struct_type* | entry#* | * | all> [-o outputfilename]";

   /**
    * Information about this command.
    */
   private static final String INFO = "Display XML statistics on a document.v";

   /**
    * Help text.
    */
   private static final String HELP = "Display the contents of one or more XML statistics structure" + "\n"
         + "currently stored for a Document" + "\n" + "General Command Sintax: " + "\t\t"
         + "VXS <docName> <struct_type* | entry#* | * | all> " + " [-o outputfilename]." + "\n\n"
         + " The following parameters are MANDATORY:" + "\n"
         + " <doc>: Indicates the document namem on which the statistical structure will be built."
         + "\n" + " <struct_type>: Indicates the statistical structure which will be built "
         + "It could be provided more than one structure." + "\n" + " \t Values currently available:"
         + "\n"
         + " \t\t PS    - extended path synopsis ( a PS with cardinality of each node)"
         + "\n"
         + " \t\t PSUPS - Uniform Parent Selectivity, a hybrid tree with histograms attached to child nodes"
         + "\n"
         + " \t\t LH - Level Histogram, a hybrid tree with histograms attached to nodes at a level"
         + "\n" + " \t\t MT - Markov Table, a table representing pruned root-to-leaf paths"
         + "\n" + " \t\t XSEED - XSeed, a graph structure" + "\n"
         + " <entry#>: Indicates the entry number in list of descriptors. "
         + "It could be provided more than one entry#.\n"
         + " * or a\t\tll: Indicates all structures in list of descriptors." + "\n" + "\n"
         + " The following parameters are OPTIONAL:" + "\n"
         + " -o: name of output filename in which the result will be written." + "\n" + " Command examples:"
         + "\n"
         + " \tvxs nasa.xml lh psups - display at screen the content of lh and psups structures for "
         + "nasa.xml document."
         + "\n"
         + " \tvxs dblp.xml * -o stat.txt - display in the file stat.txt the content of all structures "
         + "gathered for dblp.xml document." + "\n"
         + " \tvxs swissprot.xml 0 1 3 - display at screen the content of entries 0, 1 and 3 "
         + "in the list of descriptors for swissprot.xml document." + "\n";

   /**
    * Create the command object.
    */
   public ViewXmlStats() {
      // Passes the aliases VIEWXMLSTATS and VXS and the usage, info and help texts to
      // AbstractCommand.
      super(NAMES, USAGE, INFO, HELP);
   }

   @Override
   public XTCxqueryResult call(XTCconnection cconnection, String... args) throws XTCexception {
      // At least a document name and one selector are required. The arguments dblp.xml * -o
      // stat.txt count four and are forwarded, while a document name alone yields the usage line
      // with no connection call.
      if (args.length < 2) {
         return new XTCxqueryResult(USAGE);
      } else {
         // The copy into an ArrayList gives the connection a growable list not backed by args. The
         // -o flag and its file name arrive as two adjacent elements, in the order typed.
         String ret = cconnection.viewXmlStats(new ArrayList<String>(Arrays.asList(args)));
         // The reply string is returned unchanged; an XTCexception thrown by viewXmlStats
         // propagates to the caller of call.
         return new XTCxqueryResult(ret);
      }
   }
}
