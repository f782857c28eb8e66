/*
 * Estimates the selectivity of an XPath expression on a document from stored statistics structures
 * by passing the command's arguments to the connection. call rejects fewer than two arguments with
 * the usage line. Otherwise it copies them into a list for XTCconnection.estimateXPath and wraps
 * the returned text in an XTCxqueryResult. The connection method receives the tokens unchanged and
 * handles the choice of structures, entry numbers, all or *, and the optional -o output file.
 */
package xtc.clp2.command.statInfo;

import java.util.ArrayList;
import java.util.Arrays;

import xtc.clp2.command.AbstractCommand;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Estimate Selectivity of a XPath expression using one or more structure.
 *
 * <p>Syntax: ESTIMATEXPATH &lt;docName&gt; &lt;XPathExpression&gt; &lt;struct_type* | entry#* | * | all&gt; [-o outputfilename]
 *
 * <p>Aliases: expe.
 *
 */
public class EstimateXPath extends AbstractCommand {

   /**
    * The alias arrays for this command.
    */
   public static final String[] NAMES = {"ESTIMATEXPATH", "EXPE"};

   /**
    * Command usage.
    */
   private static final String USAGE = "ESTIMATEXPATH <docName> <XPathExpression> <struct_type* | entry#* | * | all> [-o outputfilename]";

   /**
    * Information about this command.
    */
   private static final String INFO = "Estimate Selectivity of a XPtah expression.";

   /**
    * Help text.
    */
   private static final String HELP = "Estimate selectivity of a XPath expression" + "\n"
         + "using one or more statistical structure currently stored" + "\n"
         + "General Command Syntax: " + "\t" + "EXPE <docName> <XPathExpression> <struct_type* | entry#* | * | all> [-o outputfilename]"
         + "\n\n" + " The following parameters are MANDATORY:" + "\n"
         + " <doc>: Indicates the document name on which the statistical structure will be built."
         + "\n"
         + " <XPathExpression>: XPath expression whose cardinality/selectivity will be estimated."
         + "\n"
         + " <struct_type>: Indicates the statistical structure which will be built " + "It could be provided more than one structure."
         + "\n" + " \t Values currently available:" + "\n"
         + " \t\t PS    - extended path synopsis ( a PS with cardinality of each node)"
         + "\n"
         + " \t\t PSUPS - Uniform Parent Selectivity, a hybrid tree with histograms attached to child nodes"
         + "\n"
         + " \t\t LH - Level Histogram, a hybrid tree with histograms attached to nodes at a level"
         + "\n" + " \t\t MT - Markov Table, a table representing pruned root-to-leaf paths"
         + "\n" + " \t\t XSEED - XSeed, a graph structure" + "\n" + " <entry#>: Indicates the entry number in list of descriptors. "
         + "It could be provided more than one entry#.\n"
         + " * or all: Indicates all structures in list of descriptors." + "\n" + "\n" + " The following parameters are OPTIONAL:" + "\n"
         + " -o: name of output filename in which the result will be written." + "\n" + " Command examples:" + "\n"
         + " \texpe nasa.xml /datasets/dataset//title lh psups \n"
         + "\t\t - estimate cardinality/selectivity of /datasets/dataset//title using lh and "
         + "psups structures and show result on the screen." + "\n"
         + " \texpe dblp.xml /dblp/book/title * -o estim.txt \n"
         + "\t\t - estimate cardinality/selectivity of /dblp/book/title using all structures currently "
         + "available and put the results in the file estim.txt." + "\n"
         + " \texpe swissprot.xml /root/Entry[/AC] 0 1 3 \n"
         + "\t\t - estimate cardinality/selectivity of  /root/Entry[/AC] using structures in entries "
         + "0, 1 and 3 and show result on the screen." + "\n";

   /**
    * Create the command object.
    */
   public EstimateXPath() {
      // Hands the aliases ESTIMATEXPATH and EXPE and the usage, info and help texts to
      // AbstractCommand; nothing else is kept per instance.
      super(NAMES, USAGE, INFO, HELP);
   }

   @Override
   public XTCxqueryResult call(XTCconnection cconnection, String... args) throws XTCexception {
      // The check counts only the document name and the XPath expression. The usage line also asks
      // for a structure selector, but the arguments nasa.xml /dblp/book/title pass this check and
      // are still forwarded. A single argument returns the usage text without contacting the
      // connection.
      if (args.length < 2) {
         return new XTCxqueryResult(USAGE);
      } else {
         // /expe nasa.xml /datasets/dataset//title lh psups
         // /expe nasa.xml /datasets/dataset//title lh psups -o output.txt
         // /expe swissprot.xml /root/Entry[/AC] 0 1 3
         // /expe swissprot.xml /root/Entry[/AC] * -o output.txt

         String ret = cconnection.estimateXPath(new ArrayList<String>(Arrays.asList(args)));
         // The arguments were copied into an ArrayList so the connection gets a growable list not
         // backed by args. When -o outputfilename is given, it arrives as two separate tokens, -o
         // and the name, in the order typed. The returned string is wrapped unchanged, and an
         // XTCexception from estimateXPath propagates out of call.
         return new XTCxqueryResult(ret);

      }
   }
}
