/*
 * Extends PalTupleGenerator with the open, next and close cycle and with access to the tuple that
 * supplied the current context item.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public interface PalEagerTupleGenerator extends PalTupleGenerator {
	public PalTuple getContextTuple() throws XTCexception;

	/*
	 * open()
	 */
	public void open() throws XTCexception;

	/*
	 * next()
	 */
	public PalTuple next() throws XTCexception;

	/*
	 * close()
	 */
	public void close();
}
