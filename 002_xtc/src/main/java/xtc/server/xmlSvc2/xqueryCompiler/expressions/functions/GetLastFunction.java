/*
 * Returns the last entry of a non-empty tuple sequence, or the argument unchanged when it is empty
 * or not a tuple sequence. The static type passes the argument's own type through.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class GetLastFunction extends AbstractBuiltInFunction implements Function {

  /**
   * Set only when getStaticType sees no argument types.
   */
  XTCxqueryType returnType;

  public GetLastFunction() {
    functionName = "fn:get-last";
    numberOfParameters = 1;
  }

  /**
   * More than one argument type is reported as a static error. With none, a sequence type from the
   * no-argument constructor is returned.
   */
  public XTCxqueryType getStaticType(XTCxqueryContext xqContext)
      throws XTCexception {
    if (argumentTypes.length > 1) {
      XTCdiagMgr.addException(25, 14, "Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    if (argumentTypes.length == 0) {
      returnType = new XTCxquerySequenceType();
      return returnType;
    } else {
      return argumentTypes[0];
    }
  }

  public PalItem evaluate(XTCxqueryContext xqContext) throws XTCexception {
    PalItem sequence = palArguments[0];

    try {
      if (sequence instanceof PalTupleSequence) {
        if (sequence.isEmptySequence()) {
          return sequence;
        }
        PalTupleSequence listOfItems = (PalTupleSequence) sequence;
        // The index is the size minus one, e.g. a size of 4 gives index 3.
        return (PalItem) listOfItems.getFromSequence(listOfItems.sequenceSize() - 1);
      }
      return sequence;
    } catch (ClassCastException e) {
      throw new XTCexception("Could not get last item of sequence " + sequence);
    }
  }
}
