/*
 * Returns the largest atomized value in its argument by comparing PalAtomic values with compareTo.
 * A single value that is not a sequence is returned as its own maximum.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class MaxFunction extends AbstractBuiltInFunction implements Function {

  public MaxFunction() {
    functionName = "fn:max";
    numberOfParameters = 1;
  }

  /**
   * More than one argument type is reported as a static error, and the same item type is returned
   * whatever the argument types are.
   */
  public XTCxqueryType getStaticType(XTCxqueryContext xqContext)
      throws XTCexception {
    if (argumentTypes.length > 1) {
      XTCdiagMgr.addException(25, 14, "Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    // TODO: check argument types
    return new XTCxqueryItemType(54);
  }

  public boolean[] requiresAtomization() {
    return new boolean[] { true };
  }

  public PalItem evaluate(XTCxqueryContext xqContext) throws XTCexception {
    PalItem sequence = palArguments[0];

    try {
      if (sequence instanceof PalTupleSequence) {
        // This stays null for an empty tuple sequence, and that null is what is returned.
        PalAtomic max = null;
        PalTupleSequence listOfItems = (PalTupleSequence) sequence;

        for (PalTuple item : listOfItems) {
          if (item.tupleSize() != 1) {
            throw new XTCexception("Cannot compute max value for tuple " + item);
          }
          PalAtomic aggregatedItem = (PalAtomic) item.getSingletonItemFromTuple();
          // Only a strictly greater value replaces the current one, so among equal values the
          // first one met is kept. For example, 3, 7, 5 gives 3, then 7, then stays 7.
          if (max == null || (aggregatedItem.compareTo(max) > 0)) {
            max = aggregatedItem;
          }
        }

        return max;
      }

      return sequence;
    } catch (ClassCastException e) {
      throw new XTCexception("Could compute max value for item: " + sequence);
    }
  }

}
