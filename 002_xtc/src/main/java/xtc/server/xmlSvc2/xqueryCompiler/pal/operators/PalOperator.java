/*
 * Iterator contract for physical query operators, driven as open, repeated next, then close; each
 * also exposes an id, a DOT rendering and a copy.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public interface PalOperator {
	
	public int getId();
	
	public void open() throws XTCexception;
	
	public PalTuple next() throws XTCexception;
	
	public void close();
	
	public String toDotString() throws XTCexception;
	
	public PalOperator clone();
}
