/*
 * Configures and runs a Tester workload, either from the command line or as a server procedure.
 * handCmdlineArgs writes each given option into a Tester field, and any option not given keeps the
 * Tester's default. On the procedure path, prepare hands the Tester the context's transaction
 * before preparing it, and execute then runs it. main instead echoes the arguments, parses them,
 * and prepares and runs the Tester directly. A help request stops both paths before the Tester is
 * prepared: main returns, and prepare throws.
 */
package xtc.server.xmlSvc.procedure.damon2009;

import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.taSvc.log.LogException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class BAProcedure {

  /**
   * Arguments are echoed and parsed before tester.prepare so that preparation sees every
   * overridden setting. With -h, preparing and running are skipped.
   */
  public static void main(String[] args) throws XTCexception, LogException {
    BAProcedure p = new BAProcedure();
    p.repeatArgs(args);
    p.handCmdlineArgs(args);
    if (p.helpShown) {
      return;
    }
    p.tester.prepare();
    p.tester.run();
  }

  /**
   * Created with the procedure and shared by all its methods; handCmdlineArgs writes settings into
   * it directly.
   */
  Tester tester;

  /**
   * Set by each handCmdlineArgs call from the presence of -h; false until the first parse.
   */
  private boolean helpShown;

  public BAProcedure() {
    this.tester = new Tester();
  }

  public void prepare(XTCxqueryContext context, String... parameter) throws XTCexception,
      LogException {
    this.handCmdlineArgs(parameter);
    if (this.helpShown) {
      throw new IllegalArgumentException("help requested; nothing to prepare");
    }
    // Assigned before tester.prepare, so preparation runs with the query's transaction already
    // set.
    this.tester.transaction = context.getTransaction();
    this.tester.prepare();
  }

  /**
   * Expects prepare to have configured the Tester. Once run returns, it reports the fixed text
   * "ok".
   */
  public XQueryResult execute() throws XTCexception {
    this.tester.run();
    return new XQueryResult("ok");
  }

  public String getInfo() {
    return this.getClass().getSimpleName();
  }

  public String getName() {
    return this.getClass().getSimpleName();
  }

  /**
   * No parameter descriptions are published; the accepted inputs are the flags defined in
   * handCmdlineArgs.
   */
  public String[] getParameter() {
    return new String[] {};
  }

  /**
   * The parser is not told that any option is required, including those marked "*" in their
   * descriptions. An absent option simply leaves the matching Tester field unchanged.
   */
  void handCmdlineArgs(String[] args) {
    Options options = new Options();
    options.addOption("h", "help", false, "print this info");
    options.addOption("t", "test", true, "one out of {CREATE, WORK} *");
    options.addOption("f", "file", true, "the container file *");
    options.addOption("c", "container-number", true, "id of the container file *");
    options.addOption("i", "init-size", true, "the container file initial size");
    options.addOption("e", "ext-size", true, "the container file extension size");
    options.addOption("b", "buffer-size", true, "buffer size in number of pages");
    options.addOption("p", "page-size", true, "page/block size in bytes (default to 4096)");
    options.addOption("s", "seed", true, "seed for random-number generator");
    options.addOption("ss", "self-similar", false, "self-similarity");
    options.addOption("ilsi", "init-load-size", true, "init load size");
    options.addOption("ilst", "init-load-step", true, "init load step");
    options.addOption("ilvl", "init-load-val-length", true, "init load val length");
    options.addOption("cri", "ri-count", true, "random insert count");
    options.addOption("cru", "ru-count", true, "random update count");
    options.addOption("crr", "rr-count", true, "random read count");
    options.addOption("csr", "sr-count", true, "sequential read count");
    options.addOption("csu", "su-count", true, "sequential update count");
    options.addOption("lri", "ri-locality", true, "random insert locality");
    options.addOption("lru", "ru-locality", true, "random update locality");
    options.addOption("lrr", "rr-locality", true, "random read locality");
    options.addOption("lsr", "sr-locality", true, "sequential read locality");
    options.addOption("lsu", "su-locality", true, "sequential update locality");
    options.addOption("lnsr", "sr-length", true, "sequential read length");
    options.addOption("lnsu", "su-length", true, "sequential update length");
    options.addOption("fl", "flush", false, "flush buffer after test");

    CommandLine cml = null;
    try {
      // On a parse error the usage is printed and the message logged, then rethrown as
      // IllegalArgumentException with the parser's exception as cause.
      cml = (new PosixParser()).parse(options, args);
    } catch (ParseException ex) {
      prtUsage(options);
      Logger.getLogger(this.getClass()).warn(ex.getMessage());
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
    // Help prints the usage and leaves the remaining options unapplied.
    this.helpShown = cml.hasOption("h");
    if (this.helpShown) {
      prtUsage(options);
      return;
    }
    if (cml.hasOption("t")) {
      // The value is upper-cased before lookup, so "-t work" selects WORK. A name that is not a
      // constant makes valueOf throw IllegalArgumentException.
      this.tester.testName = Tester.TestName.valueOf(cml.getOptionValue("t").toUpperCase());
    }
    if (cml.hasOption("f")) {
      this.tester.CONTAINER_NAME = cml.getOptionValue("f");
    }
    if (cml.hasOption("c")) {
      // Numeric options go through Integer.parseInt or Double.parseDouble. A malformed number
      // throws NumberFormatException partway through, after earlier options have already been
      // applied to the Tester.
      this.tester.CONTAINER_NO = Integer.parseInt(cml.getOptionValue("c"));
    }
    if (cml.hasOption("i")) {
      this.tester.INITIAL_SIZE = Integer.parseInt(cml.getOptionValue("i"));
    }
    if (cml.hasOption("e")) {
      this.tester.EXTEND_SIZE = Integer.parseInt(cml.getOptionValue("e"));
    }
    if (cml.hasOption("b")) {
      this.tester.BUFFER_SIZE = Integer.parseInt(cml.getOptionValue("b"));
    }
    if (cml.hasOption("p")) {
      this.tester.BLOCK_SIZE = Integer.parseInt(cml.getOptionValue("p"));
    }

    if (cml.hasOption("s")) {
      // Passes the parsed seed to the Tester's generator; a non-numeric value throws
      // NumberFormatException.
      this.tester.rand.setSeed(Long.parseLong(cml.getOptionValue("s")));
    }
    // Flag options take no value; their presence alone switches the setting on, and leaving them
    // out keeps the Tester's default.
    if (cml.hasOption("ss")) {
      this.tester.selfSimilar = true;
    }

    if (cml.hasOption("ilsi")) {
      this.tester.INIT_LOAD_SIZE = Integer.parseInt(cml.getOptionValue("ilsi"));
    }
    if (cml.hasOption("ilst")) {
      this.tester.INIT_LOAD_STEP = Integer.parseInt(cml.getOptionValue("ilst"));
    }
    if (cml.hasOption("ilvl")) {
      this.tester.INIT_VAL_LENGTH = Integer.parseInt(cml.getOptionValue("ilvl"));
    }
    if (cml.hasOption("cri")) {
      this.tester.riCount = Integer.parseInt(cml.getOptionValue("cri"));
    }
    if (cml.hasOption("cru")) {
      this.tester.ruCount = Integer.parseInt(cml.getOptionValue("cru"));
    }
    if (cml.hasOption("crr")) {
      this.tester.rrCount = Integer.parseInt(cml.getOptionValue("crr"));
    }
    if (cml.hasOption("csu")) {
      this.tester.suCount = Integer.parseInt(cml.getOptionValue("csu"));
    }
    if (cml.hasOption("csr")) {
      this.tester.srCount = Integer.parseInt(cml.getOptionValue("csr"));
    }
    if (cml.hasOption("lrr")) {
      this.tester.rrLocality = Double.parseDouble(cml.getOptionValue("lrr"));
    }
    if (cml.hasOption("lru")) {
      this.tester.ruLocality = Double.parseDouble(cml.getOptionValue("lru"));
    }
    if (cml.hasOption("lri")) {
      this.tester.riLocality = Double.parseDouble(cml.getOptionValue("lri"));
    }
    if (cml.hasOption("lsr")) {
      this.tester.srLocality = Double.parseDouble(cml.getOptionValue("lsr"));
    }
    if (cml.hasOption("lsu")) {
      this.tester.suLocality = Double.parseDouble(cml.getOptionValue("lsu"));
    }
    if (cml.hasOption("lnsr")) {
      this.tester.srLength = Integer.parseInt(cml.getOptionValue("lnsr"));
    }
    if (cml.hasOption("lnsu")) {
      this.tester.suLength = Integer.parseInt(cml.getOptionValue("lnsu"));
    }
    if (cml.hasOption("fl")) {
      this.tester.flush = true;
    }
  }

  /**
   * Prints the help text under the class name, with an automatically built usage line listing
   * every option.
   */
  void prtUsage(Options options) {
    (new HelpFormatter()).printHelp(this.getClass().getSimpleName(), options, true);
  }

  /**
   * Writes the current date, then the class name and each argument followed by a space, so a run's
   * output records how it was started.
   */
  void repeatArgs(String[] args) {
    System.out.format("%s%n", new Date(System.currentTimeMillis()));
    System.out.format("%s ", this.getClass().getSimpleName());
    for (int i = 0; i < args.length; i++) {
      System.out.print(args[i] + " ");
    }
    System.out.println();
  }
}
