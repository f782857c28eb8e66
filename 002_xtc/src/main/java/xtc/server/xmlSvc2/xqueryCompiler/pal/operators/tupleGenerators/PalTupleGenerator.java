package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * Base interface for PAL operators that generate the tuples of a query block
 * from the inputs of its tuple variables.
 * See {@link PalTupleGenerator#getContextTuple()} , too.
 */

public interface PalTupleGenerator
extends PalOperator
{
	/**
	 * Sets the input operator for a tuple variable of the query block.
 	 *
	 * @param tupVar The query block's tup var which this PAL operator binds.
	 * @param inputOperator The input operator of the tuple variable.
	 * @throws XTCexception
	 */
	public void setInputOperator(QgmTupleVariable tupVar, PalOperator inputOperator)
	throws XTCexception;
	
	
	/**
	 * Returns the current context tuple of this tuple generator.
	 * 
	 * @return the current context tuple - null if there is none.
	 * @throws XTCexception 
	 */
	public PalTuple getContextTuple()
	throws XTCexception;

		
}
