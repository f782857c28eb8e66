/*
 * Implements a one-argument boolean function that tests whether its argument holds anything; the
 * argument reaches evaluate without being atomized, and the result is a PalBoolean.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class ExistsFunction extends AbstractBuiltInFunction implements Function {

  public ExistsFunction() {
    functionName = "fn:exists";
    numberOfParameters = 1;
  }

  /**
   * There is one entry per parameter. The value false passes the argument through unatomized,
   * since only its emptiness matters.
   */
  public boolean[] requiresAtomization() {
    return new boolean[] { false };
  }

  public boolean isBooleanExpression() {
    return true;
  }

  /**
   * A static error is reported through XTCdiagMgr unless there is exactly one argument type. The
   * same item type is returned as in LikeFunction.
   */
  public XTCxqueryType getStaticType(XTCxqueryContext xqContext)
      throws XTCexception {
    if (argumentTypes.length > 1 || argumentTypes.length < 1) {
      XTCdiagMgr.addException(25, 14, "Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    return new XTCxqueryItemType(12);
  }

  public PalItem evaluate(XTCxqueryContext xqContext) throws XTCexception {
    // The result tells whether the argument is a non-empty sequence.
    return new PalBoolean(!palArguments[0].isEmptySequence());
  }

}
