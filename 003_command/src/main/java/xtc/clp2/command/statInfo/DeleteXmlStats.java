/*
 * Deletes entries from a document's list of XML statistics descriptors by forwarding the command's
 * arguments to the connection. call checks only that at least two arguments arrived and returns
 * the usage line otherwise. When the check passes, it hands the whole argument list to
 * XTCconnection.deleteXmlStats and wraps the returned string in an XTCxqueryResult. This class
 * does no parsing: structure types, entry numbers, * and all are interpreted by that connection
 * method.
 */
package xtc.clp2.command.statInfo;

import java.util.ArrayList;
import java.util.Arrays;

import xtc.clp2.command.AbstractCommand;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Delete XML statistics about a structure.
 *
 * <p>Syntax: DELETEXMLSTATS &lt;docName&gt; &lt;struct_type* | entry#* | * | all&gt;
 *
 * <p>Aliases: dxs
 *
 */
public class DeleteXmlStats extends AbstractCommand {

  /** The alias arrays for this command. */
  public static final String[] NAMES = { "DELETEXMLSTATS", "DXS" };

  /** Command usage. */
  private static final String USAGE = "DELETEXMLSTATS <docName> <struct_type* | entry#* | * | all>";
  
  /** Information about this command. */
  private static final String INFO = "Delete existing XML statistics on a document.";

  /** Help text. */
  private static final String HELP = "Delete one or more existing XML statistical structures of a Document"
				   + "\n"
                                   + "General Command Sintax: "  + "\t\t"
				   + "DXS <docName> <struct_type* | entry#* | * | all>"
				   + " \n\n"
				   + " The following parameters are MANDATORY:"+"\n"
				   + " <doc>: Indicates the document name from which the statistical structure will be removed."+ "\n"
				   + " <struct_type>: Indicates the statistical structure which will be built "
				   + "It could be provided more than one structure."+"\n"
				   + " \t Values currently available:"+"\n"
				   + " \t\t PS    - extended path synopsis ( a PS with cardinality of each node)"+"\n"
				   + " \t\t PSUPS - Uniform Parent Selectivity, a hybrid tree with histograms attached to child nodes"+"\n"
				   + " \t\t LH - Level Histogram, a hybrid tree with histograms attached to nodes at a level"+"\n"
				   + " \t\t MT - Markov Table, a table representing pruned root-to-leaf paths"+"\n"
				   + " \t\t XSEED - XSeed, a graph structure"+"\n"
				   + " <entry#>: Indicates the entry number in list of descriptors. "
				   + "It could be provided more than one entry#.\n"
				   + " * or all: Indicates all structures in list of descriptors."+"\n"
				   + " \t\t Important Note. DXS does not currently remove the storage representation of a structure" 
				   +"\n"+" \t\t"
				   + "                 and its related objects, if any, but only entries in the list of descriptors."+"\n"
				   + " Command examples:"
                                   + "\n"
				   + " \tdxs nasa.xml lh psups - "
				   + "delete entries of type lh and psups in the list of descriptors for nasa.xml document."
				   + "\n"
				   + " \tdxs dblp.xml * - delete all entries in the list of descriptors of dblp.xml document."
				   + "\n"
				   + " \tdxs swissprot.xml 0 1 3 - "
				   + "delete entries 0, 1 and 3 in the list of descriptors for swissprot.xml document."
				   + "\n"
				   ; 

  
  /** Create the command object. */
  public DeleteXmlStats() {
    // Hands the two aliases and the usage, info and help texts to AbstractCommand; the class keeps
    // no other state.
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection cconnection, String... args) throws XTCexception {
    // Two arguments is the least the usage line allows: a document name and one selector. For
    // example, the arguments nasa.xml lh psups count three and are forwarded. A lone nasa.xml
    // counts one, so only the usage text comes back and the connection is never called.
    if (args.length < 2) {
      return  new XTCxqueryResult(USAGE);
    } else {     
      // Copies the varargs array into a growable ArrayList, because Arrays.asList alone yields a
      // fixed-size view backed by args. The document name stays first, followed by the selectors
      // in the order they were typed.
      String ret = cconnection.deleteXmlStats(new ArrayList<String>(Arrays.asList(args)));
      // The connection's reply text becomes the result as-is; an XTCexception from deleteXmlStats
      // propagates out of call.
      return new XTCxqueryResult(ret);
    }
  }

}
