/*
 * Declares the arithmetic contract shared by the integer, decimal and double values: each
 * operation takes another numeric and returns a new numeric whose concrete type the receiving
 * class chooses. It also makes booleanValue abstract and restates the conversions and the six
 * comparisons of PalAtomic, so every numeric subclass must supply them.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

public abstract class PalNumeric extends PalAtomic implements PalItem{

	public abstract StringBuilder toString(String s);
	public abstract PalNumeric plus(PalNumeric pn) throws XTCexception;
	public abstract PalNumeric minus(PalNumeric pn) throws XTCexception;
	public abstract PalNumeric times(PalNumeric pn) throws XTCexception;
	public abstract PalNumeric div(PalNumeric pn) throws XTCexception;
	/**
	 * The integer, decimal and double classes all return a PalInteger from idiv, whatever the
	 * operand types.
	 */
	public abstract PalNumeric idiv(PalNumeric pn) throws XTCexception;
	public abstract PalNumeric mod(PalNumeric pn) throws XTCexception;
	public abstract int intValue() throws XTCexception;
	public abstract double decValue() throws XTCexception;
	public abstract double doubleValue() throws XTCexception;
	public abstract boolean booleanValue() throws XTCexception;
	public abstract String stringValue();
	
	public abstract boolean eq(PalAtomic pat) throws XTCexception;
	public abstract boolean ne(PalAtomic pat) throws XTCexception;
	public abstract boolean lt(PalAtomic pat) throws XTCexception;
	public abstract boolean le(PalAtomic pat) throws XTCexception;
	public abstract boolean gt(PalAtomic pat) throws XTCexception;
	public abstract boolean ge(PalAtomic pat) throws XTCexception;
}
