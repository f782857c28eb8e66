/*
 * Converts one atomized numeric argument to an integer value and rejects any non-numeric argument
 * at evaluation time.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class IntegerFunction extends AbstractBuiltInFunction {
  public IntegerFunction() {
    functionName = "xs:integer";
    numberOfParameters = 1;
  }

  /**
   * The same item type is returned for any argument types. No count or type check happens here, so
   * a non-numeric argument is caught only in evaluate.
   */
  public XTCxqueryType getStaticType(XTCxqueryContext xqContext)
      throws XTCexception {
    return new XTCxqueryItemType(11);
  }

  public boolean[] requiresAtomization() {
    return new boolean[] { true };
  }

  public PalItem evaluate(XTCxqueryContext xqContext) throws XTCexception {
    PalItem arg = palArguments[0];
    if (arg instanceof PalNumeric) {
      // The integer comes from PalNumeric.intValue, so the rounding or truncation rule is that
      // method's.
      return new PalInteger(((PalNumeric) arg).intValue());
    }
    throw new XTCexception("IntegerFunction [evaluate] Dynamic Error" + ": "
        + "This function must be called with numeric values");

  }

}
