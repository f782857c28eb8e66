package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Implement the fn:root built-in function.
 */
public class RootFunction extends AbstractBuiltInFunction implements Function {

  /**
   * Create the root function.
   */
  public RootFunction() {
    functionName = "fn:root";
    numberOfParameters = 1;
  }

  /**
   * Get the static type of this expression. Wrong argument counts or
   * argument types are reported to the diagnostics manager.
   * 
   * @return the static type of this expression
   */
  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XTCexception {
    // With no argument this returns item type 7, unlike the two-argument functions, which return
    // the empty sequence when arguments are missing.
    if (argumentTypes == null || argumentTypes.length < 1)
      return new XTCxqueryItemType(7);
    // Extra arguments are only reported; typing still uses the first one.
    if (argumentTypes.length > 1) {
      XTCdiagMgr.addException(25, 14, "Static error: Call to function "
              + functionName + " with wrong " + "number of arguments ("
              + argumentTypes.length + ")");
    }
    XTCxqueryType first = argumentTypes[0];

    // () -> ()
    if (first.isEmptySequenceType()) {
      return new XTCxquerySequenceType();
    }
    // node() -> item type 7
    if (!first.isAnyKind()) {
      XTCdiagMgr.addException(25, 15, "Function " + functionName
              + " called with wrong parameter types. Found "
              + first.toString() + ".");
    }
    return new XTCxqueryItemType(7);
  }

}
