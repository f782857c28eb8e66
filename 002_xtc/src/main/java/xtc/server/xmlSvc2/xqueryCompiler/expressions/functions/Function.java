/*
 * Declares the contract the built-in query functions implement: a name and arity for lookup,
 * argument types in and a static type out at compile time, argument values in and a result out at
 * evaluation, plus flags for atomization and boolean use.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public interface Function {

  public String getName();

  public int getNumberOfParameters();

  public void setArgumentTypes(XTCxqueryType[] argumentTypes);

  // indicates whether the arguments require to be atomized
  public boolean[] requiresAtomization();

  public XTCxqueryType getStaticType(XTCxqueryContext xqContext) throws XTCexception;

  public void setArguments(PalItem[] arguments);

  public PalItem evaluate(XTCxqueryContext xqueryContext) throws XTCexception;

  /**
   * When this is true, seqToItemConversion supplies the replacement function; LevelFunction, for
   * one, returns an AtomizeFunction.
   */
  public boolean isSeqToItemConvertible();
  
  public boolean isBooleanExpression();

  public Function seqToItemConversion();
}
