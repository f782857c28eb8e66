package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

/**
 * This class represents the built in function fn:mod of XQuery.
 * The signature is 
 *  <pre>
 *  fn:mod ($arg1 as xs:anyAtomicType, $arg2 as xs:anyAtomicType) as numeric
 *	</pre>
 * 
 */
public class ModFunction extends AbstractArithOpFunction implements Function {

	/**
	 * Like MinusFunction, the parameter count is -1.
	 */
	public ModFunction() {
		functionName = "fn:mod";
		numberOfParameters = -1;
		operation = AbstractArithOpFunction.MOD_OPERATION;
	}

	/**
	 * Both operands are atomized before the modulo.
	 */
	@Override
	public boolean[] requiresAtomization() {
		return new boolean[] { true, true };
	}

}
