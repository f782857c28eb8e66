package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;

/***
 * Simple representation of a status of an Operator
 * 
 * using the data structure it is possible to check 
 * for the expression type and knowing if the given
 * literal is on the left or right side of the operator  
 * 
 *
 */

public class OperatorStatus {

	// the parsed literal
	private Literal literal = null;
	
	// is the literal on the left side?
	private boolean isLeft = false;
	
	/**
	 * Constructor
	 * @param l
	 * @param isLe
	 */
	public OperatorStatus(Literal l, boolean isLe){
		// Both fields are set only here and never change afterwards.
		literal = l;
		isLeft = isLe;
	}

	/**
	 * Return left
	 * @return
	 */
	public boolean isLeft() {
		// True means the literal is the left operand of the comparison, so range bounds built from
		// it must be mirrored.
		return isLeft;
	}

	/**
	 * Return the literal
	 * @return
	 */
	public Literal getLiteral() {
		// May be whatever the caller passed in, including null; no check is done here.
		return literal;
	}
	
}
