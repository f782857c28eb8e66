package xtc.server.xmlSvc2;

import xtc.server.XTCexception;
import xtc.server.taSvc.XTCtransaction;

/**
 * Compiles and runs XQuery strings within a transaction.
 */
public interface XTCxqueryProcessor {

  // *********************** constants *****************************************
  /** the path to be used to store query messages like ASTs and the like */
  public static final String OUTPUT_PATH = "xtc.server.xmlSvc.XTCxqueryProcessor.outputPath";

  /** file which specifies tranformation rules */
  public static final String COMPILER_RULES_FILE = "xtc.server.xmlSvc.XTCxqueryProcessor.compilerRules";

  /** compiler version, set at start-up */
  public static final String COMPILER_VERSION = "xtc.server.xmlSvc.XTCxqueryProcessor.version";

  // *********************** public ********************************************

  /**
   * Processes an XTC proprietary lightweight XQuery
   * 
   * @param qString
   *          the XQuery to be processed
   * @param resType
   *          the desired representation of the result, e.g. tuple-based
   * @param debug
   *          instructs the method to store and possibly output intermediate
   *          query representations like ASTs, XTCAlgEx, Plans, ... *
   */
  public XQueryResult process (XTCtransaction trx, String qString, XQueryResult.ResultType resType, boolean debug)
  throws XTCexception;
  
  /**
   * Sets the file of transformation rules used by later compilations.
   */
  public void setCompilerRules(String filePath);

}
