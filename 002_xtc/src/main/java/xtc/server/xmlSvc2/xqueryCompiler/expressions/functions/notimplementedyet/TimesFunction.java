package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

/**
 *This class implements the times function.
 *
 *This function does not exist in XQuery but in some other XML query languages
 *and might simplify working with XQuery as an intermediate language.
 *
 */
public class TimesFunction extends AbstractArithOpFunction implements Function {
  
  /** 
   * Create the times function: 
   * (numeric?, numeric?) as numeric?
   */
  public TimesFunction() {
    functionName = "fn:times";
    numberOfParameters = 2;
    operation = 3;
  }
  
  /**
   * Items of the input sequence have to be atomized before the function can
   * be executed.
   */
  @Override
  public boolean[] requiresAtomization() {
	  boolean[] toReturn={true, true};
	return toReturn;
  }
}
