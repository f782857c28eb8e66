package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Base for built-in functions: subclasses set functionName and numberOfParameters in their
 * constructor, and palArguments must be set before evaluate is called.
 */
public abstract class AbstractBuiltInFunction implements Function {
	protected String functionName;
	protected int numberOfParameters;
	protected XTCxqueryType[] argumentTypes;
	protected PalItem[] palArguments;
	
	@Override
	public String getName() {
		return functionName;
	}
	
	@Override
	public int getNumberOfParameters() {
		return numberOfParameters;
	}
	
	@Override
	public void setArgumentTypes(XTCxqueryType[] argTypes) {
		argumentTypes = argTypes;
	}
	
	/**
	 * A null result means no argument is atomized before the call; subclasses return one flag per
	 * parameter to ask for it.
	 */
	@Override
	public boolean[] requiresAtomization() {
		// only functions which need argument atomization need to call it at compile time
		return null;
	}
	
	@Override
	public abstract XTCxqueryType getStaticType(XTCxqueryContext xqc) throws XTCexception;
	
	@Override
	public void setArguments(PalItem[] palArguments) {
		this.palArguments = palArguments;
	}
	
	/**
	 * Subclasses that can run at evaluation time override this; the default always throws.
	 */
	@Override
	public PalItem evaluate(XTCxqueryContext xqc) throws XTCexception {
		throw new XTCexception(this.getClass().getSimpleName() + " [evaluate] not implemented for this function");
	}
	
	/* *************************************************
	 *  OPTIMIZATION RELATED METHODS
	 */
	
	public boolean isSeqToItemConvertible() {
		// if false: is not sequence to item convertible 
		return false;
	}
	
	/**
	 * Subclasses that yield an xs:boolean result return true here.
	 */
	public boolean isBooleanExpression() {
		return false;
	}
	
	/**
	 * assuming the original function is sequence to item convertible
	 * @return the sequence to item convertible version of the function
	 */
	public Function seqToItemConversion() {
		return this;
	}

}
