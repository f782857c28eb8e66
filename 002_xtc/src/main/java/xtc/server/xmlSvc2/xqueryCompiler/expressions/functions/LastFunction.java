/*
 * Extends each tuple of a tuple sequence with one more item holding the sequence's size, and
 * rejects any other non-empty argument.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class LastFunction extends AbstractBuiltInFunction implements Function {

  XTCxqueryType returnType;

  public LastFunction() {
    functionName = "xtc-fn:last";
    numberOfParameters = 1;
  }

  /**
   * Always throws, whatever the argument types; this function has no static type of its own.
   */
  public XTCxqueryType getStaticType(XTCxqueryContext xqContext)
      throws XTCexception {
    throw new XTCexception(
        "LastFunction [getStaticType] not allowed for internal functions.");
  }

  public PalItem evaluate(XTCxqueryContext xqContext) throws XTCexception {
    PalItem sequence = palArguments[0];

    if (sequence.isEmptySequence()) {
      return sequence;
    }

    if (sequence instanceof PalTupleSequence) {
      PalTupleSequence listOfItems = (PalTupleSequence) sequence;
      PalTupleSequence resultSequence = new PalTupleSequence();
      // The count is taken once, before the loop. For example, three tuples each get a PalInteger
      // 3 added.
      int numberOfItems = listOfItems.getSize();

      for (PalTuple item : listOfItems) {
        PalInteger last = new PalInteger(numberOfItems);
        resultSequence.appendToSequence(item.addItemToTuple(last));
      }

      return resultSequence;
    }
    // Any non-empty argument that is not a tuple sequence ends here.
    throw new XTCexception(
        "The following item was not produced by a group by operator: "
            + sequence);
  }

}
