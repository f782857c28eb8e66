/*
 * Builds statistics for a document with a chosen structure type by sending the command's arguments
 * to the connection. call returns the usage line when fewer than two arguments arrive. Otherwise
 * it forwards the document name, the structure type and any optional method, parameters and -f
 * flag as one list to XTCconnection.runXmlStats, and wraps the reply text in an XTCxqueryResult.
 * The class parses none of the optional tokens; their meaning is decided by the connection method.
 */
package xtc.clp2.command.statInfo;

import java.util.ArrayList;
import java.util.Arrays;

import xtc.clp2.command.AbstractCommand;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Gather statistics about XML document for a structure.
 *
 * <p>Syntax: RUNXMLSTATS  
 * &lt;docName&gt; &lt;struct_type&gt; [method] [parms] [-f]
 *
 * <div class="help">
 *
 * <p>Aliases: RXS
 *
 * </div>
 *
 */
public class RunXmlStats extends AbstractCommand {

   /**
    * The alias arrays for this command.
    */
   public static final String[] NAMES = {"RUNXMLSTATS", "RXS"};

   /**
    * Command usage.
    */
   private static final String USAGE = "RUNXMLSTATS  <docName> <struct_type> [method] [parms] [-f]";

   /**
    * Information about this command.
    */
   private static final String INFO = "Gather XML statistics on a document.";

   /**
    * Help text.
    */
   private static final String HELP = "Gather XML statistics on a Document and store an specific structure description "
         + "\n"
         + "into the list of statistic descriptors as a pair structure/parms "
         + "\n"
         + "General Command Syntax: "
         + "\t\t"
         + "RUNXMLSTATS <docName> <struct_type> [method] [parms] [-f]"
         + "\n\n"
         + " The following parameters are MANDATORY:"
         + "\n"
         + " <doc>: Indicates the document namem on which the statistical structure will be built."
         + "\n"
         + " <struct_type>: Indicates the statistical structure which will be built."
         + "\n"
         + " \t Values currently available:"
         + "\n"
         + " \t\t PS    - extended path synopsis ( a PS with cardinality of each node)"
         + "\n"
         + " \t\t PSUPS - Uniform Parent Selectivity, a hybrid tree with histograms attached to child nodes"
         + "\n"
         + " \t\t LH - Level Histogram, a hybrid tree with histograms attached to nodes at a level"
         +"\n"
         + " \t\t MT - Markov Table, a table representing pruned root-to-leaf paths"+ "\n"
         + " \t\t XSEED - XSeed, a graph structure"+"\n"
         + "\n"
         + " The following parameters are OPTIONAL:"
         + "\n"
         + " [method]: specify a implementation method for struct_type."
         + "\n"
         + " \t Values currently available:"
         + "\n"
         + " \t\t PS - no parameters needeed"
         + "\n"
         + " \t\t LH - no parameters needeed"
         + "\n"
         + " \t\t PSUPS - histogram type: end_biased, equi_height or end_biased_lbd"
         + "\n"
         + " \t\t MT - compression type: suffix_star, no_star or full (meaning no compression at all)"
         + "\n"
         + " \t\t XSEED - no parameters needeed"
         + "\n"
         + " [parms]: specify papameters for a implementation method."
         + "\n"
         + " \t Values currently available:"
         + "\n"
         + " \t\t PS - no parameters needeed"
         + "\n"
         + " \t\t LH - no parameters needeed"
         + "\n"
         + " \t\t PSUPS - number of buckets (not implemented yet)"
         + "\n"
         + " \t\t MT - maximum path size"
         + "\n"
         + " \t\t XSEED - no parameters needeed"
         + "\n"
         + " -f: Force. Indicates a recomputing (with overwriting) of the structure, if it exists."
         + "\n"
         + " \t\t Important Note. If parameter -f is not provided and the pair structure/parms already exists, "
         + "\n"
         + " \t\t                 a new, possibly duplicate, entry will be created in the list od descriptors."
         + "\n"
         + " Command examples:"
         + "\n"
         + " \trxs nasa.xml lh - gather statistics on nasa.xml using lh structure" + "\n"
         + " \trxs dblp.xml psups end_biased - gather statistics on dblp.xml using psups structure with end_biased histograms"
         + "\n"
         + " \trxs swissprot.xml mt suffix_star 2 - gather statistics on swissprot.xml using mt "
         + "structure with suffix_start compression and pruning paths down to level 2" + "\n";

   /**
    * Create the command object.
    */
   public RunXmlStats() {
      // Hands the aliases RUNXMLSTATS and RXS, together with the usage, info and help texts, to
      // AbstractCommand.
      super(NAMES, USAGE, INFO, HELP);
   }

   @Override
   public XTCxqueryResult call(XTCconnection cconnection, String... args) throws XTCexception {
      // A document name and a structure type are the mandatory part of the usage line. The
      // arguments nasa.xml lh pass with exactly two, and swissprot.xml mt suffix_star 2 pass with
      // four. The check looks at nothing beyond the count, so an unknown structure name is still
      // forwarded.
      if (args.length < 2) {
         // Only the usage text is returned here, so an incomplete command never reaches the
         // connection.
         return new XTCxqueryResult(USAGE);
      } else {
         
         // The varargs are copied into an ArrayList because Arrays.asList gives a fixed-size view
         // backed by args. Order is kept, so method, parms and -f stay in the positions typed,
         // after the structure type.
         String ret = cconnection.runXmlStats(new ArrayList<String>(Arrays.asList(args)));
         // Whatever text runXmlStats returns becomes the result body; an XTCexception thrown by
         // the connection propagates out of call.
         return new XTCxqueryResult(ret);
         
      }
   }

}
