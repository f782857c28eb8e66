package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

/**
 *This class implements the plus function.
 *
 *This function does not exist in XQuery but in some other XML query languages
 *and might simplify working with XQuery as an intermediate language.
 *
 */
public class PlusFunction extends AbstractArithOpFunction implements Function {
  
  /** 
   * Create the plus function:  
   * (numeric?, numeric?) as numeric?
   */
  public PlusFunction() {
    functionName = "fn:plus";
    numberOfParameters = 2;
    // Operation code 1 selects the operator in AbstractArithOpFunction; it must differ from the
    // code used by the other arithmetic functions.
    operation = 1;
  }

  /**
   * Items of the input sequence have to be atomized before the function can
   * be executed.
   */
  @Override
  public boolean[] requiresAtomization() {
	  // One flag per parameter, both true, so the array length must match numberOfParameters.
	  boolean[] toReturn={true, true};
	return toReturn;
  }
  
}
