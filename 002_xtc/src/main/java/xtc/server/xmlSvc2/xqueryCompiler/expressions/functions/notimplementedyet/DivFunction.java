package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

/**
 * <p>
 * This class represents the built in function fn:div of XQuery.
 * </p>
 * <p>
 * The signature is
 * 
 * <pre>
 * fn:div ($arg1 as xs:anyAtomicType, $arg2 as xs:anyAtomicType) as numeric
 * </pre>
 * 
 * </p>
 * 
 */
public class DivFunction extends AbstractArithOpFunction implements Function {

	public DivFunction() {
		super();
		functionName = "fn:div";
		numberOfParameters = 2;
		// With DIV_OPERATION two decimal operands still give type 11 in the shared typing.
		operation = AbstractArithOpFunction.DIV_OPERATION;
	}

	@Override
	public boolean[] requiresAtomization() {
		return new boolean[] { true, true };
	}
}
