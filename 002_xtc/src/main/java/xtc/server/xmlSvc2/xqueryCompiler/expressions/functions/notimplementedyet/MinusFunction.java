package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

/**
 * This class represents the built in function fn:minus of XQuery.
 * The signature is 
 *  <pre>
 *  fn:minus($arg1 as xs:anyAtomicType, $arg2 as xs:anyAtomicType) as numeric
 *	</pre>
 * 
 */
public class MinusFunction extends AbstractArithOpFunction implements Function {

	/**
	 * numberOfParameters -1 differs from the fixed 2 used by DivFunction.
	 */
	public MinusFunction() {
		functionName = "fn:minus";
		numberOfParameters = -1;
		// Subtraction uses the shared typing, where only div changes the decimal result.
		operation = AbstractArithOpFunction.MINUS_OPERATION;
	}

	@Override
	public boolean[] requiresAtomization() {
		return new boolean[] { true, true };
	}
}
