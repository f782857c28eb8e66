package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 *Implement the built-in function fn:true.
 *
 */
public class TrueFunction extends AbstractBuiltInFunction implements Function {
  
  /**
   * Create the function
   */
  public TrueFunction() {
    // Neither functionName nor numberOfParameters is set here, so they keep the defaults of
    // AbstractBuiltInFunction.
    super();
  }

  /**
   * Get the static type of this expression. The function fn:true
   * is always typed as boolean.
   * @return the static type of this expression
   */
  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
    // Same item type 12 that BooleanLiteral reports, and no argument check is made.
    return new XTCxqueryItemType(12);
  }
 
}
