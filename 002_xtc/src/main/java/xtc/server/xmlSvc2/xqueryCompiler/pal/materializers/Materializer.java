package xtc.server.xmlSvc2.xqueryCompiler.pal.materializers;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;

/**
 * This interface defines a materializer. A materializer can materialize results. It takes a PalTupleSequence as input.
 * A new materializer should implement this interface.
 * 
 */
public interface Materializer {
  
  /**
   * Materializes a tuple sequence.
   *
   * @param PalTupleSequence sequence
   * @return XQueryResult result
   */
  public XQueryResult materialize(PalTupleSequence sequence) throws XTCexception;

}
