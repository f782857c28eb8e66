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
 *Implement the built-in function fn:node-after.
 *
 */
public class NodeAfterFunction extends AbstractBuiltInFunction implements Function {

  /**
   * Create the function
   */
  public NodeAfterFunction() {
    functionName = "fn:node-after";
    numberOfParameters = 2;
  }

  /**
   * Get the static type of this expression. Wrong argument counts or
   * argument types are reported to the diagnostics manager.
   * @return the static type of this expression
   */
  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
    // Fewer than two argument types yields the empty sequence type without any diagnostic, so an
    // under-supplied call is not reported here.
    if(argumentTypes==null || argumentTypes.length<2) return new XTCxquerySequenceType();
    // Extra arguments are only reported; the first two are still typed below and a result is
    // returned.
    if(argumentTypes.length>2) {
      XTCdiagMgr.addException(25, 14,
          "Static error: Call to function " + functionName + " with wrong "+
          "number of arguments (" + argumentTypes.length + ")");
    }
    XTCxqueryType first = argumentTypes[0];
    XTCxqueryType second = argumentTypes[1];
    
    // (), * -> ()
    if(first.isEmptySequenceType() || second.isEmptySequenceType()) {
      return new XTCxquerySequenceType();
    }
    // node(), node() -> item type 12
    if(!first.isAnyKind() || !second.isAnyKind() ) {
        XTCdiagMgr.addException(25, 15,
            "Function " + functionName +
            " called with wrong parameter types. Found " + first.toString() +
            " and "+second.toString()+".");
    }
    return new XTCxqueryItemType(12);
  }
 
}
