package xtc.server.xmlSvc2.xqueryCompiler.pal;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

/**
 * This is the interface implemented by all PAL expressions.
 * It represents a function that takes a PalTuple as input and 
 * returns a PalItem as output.
 * 
 */
public interface PalExpression {

	/**
	 * Computes the result of an expression with an input PalTuple.
	 * 
	 * @param context
	 * @param tuple
	 * @return PalItem result
	 * @throws XTCexception
	 */
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XTCexception;
	
	/**
	 * Redeclared so that every PAL expression is expected to give a readable form.
	 */
	public String toString();

}
