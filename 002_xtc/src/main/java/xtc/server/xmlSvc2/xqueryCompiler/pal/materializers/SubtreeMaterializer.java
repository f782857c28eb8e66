/*
 * Materializes each tuple of the sequence separately and returns a string sequence instead of one
 * concatenated text. It reuses the inherited per-tuple dispatch and indentation, and swaps in a
 * fresh result buffer after each tuple.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.materializers;

import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc.external.ExternalSequence;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;

public class SubtreeMaterializer extends StringMaterializer {

  public SubtreeMaterializer(XTCxqueryContext context) {
    super(context);
  }

  @Override
  public XQueryResult materialize(PalTupleSequence sequence) throws XTCexception {
    Iterator<PalTuple> iterator = sequence.iterator();
    PalTuple tuple = null;

    XQueryResult result = new XQueryResult(XQueryResult.ResultType.STRING_SEQUENCE);
    ExternalSequence seq = new ExternalSequence();
    
    while (iterator.hasNext()) {
      tuple = iterator.next();
      materializeTuple(tuple);
      // Takes a snapshot of this tuple's text, then replaces the buffer so the next entry holds
      // only its own tuple; three tuples give three strings.
      seq.add(this.result.toString());
      this.result = new StringBuilder();
    }
    
    result.addInfoObject(seq);
    
    return result;
  }

}
