/*
 * Holds an IEEE double value and implements arithmetic and comparisons for it. Every arithmetic
 * result is a new PalDouble built from both operands' doubleValue, except idiv, which cuts the
 * quotient to a PalInteger. Comparisons convert the other operand with doubleValue and, if that
 * throws XTCexception, compare the two string forms instead.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

public class PalDouble extends PalNumeric implements PalItem{
	
	private Double value;
	
	public PalDouble(Double val){
		this.value = val;
	}
	
	public PalDouble(double val){
		this.value = new Double(val);
	}
	
	/**
	 * The string is parsed by the Double constructor, which trims surrounding whitespace; a parse
	 * failure is handed to XTCdiagMgr.addException with the nested exception's text.
	 */
	public PalDouble(String val) throws XTCexception{
		try{
			this.value = new Double(val);
		}catch(Exception e){
			XTCdiagMgr.addException(25, 29, "Could not instanciate PalDouble. Nested exception is: " + e.toString());
		}
	}
		
	public StringBuilder toString(String recurse){
		return new StringBuilder(this.value.toString());
	}
	
	public String toString(){
		return this.value.toString();
	}
	
	
	public PalNumeric plus(PalNumeric pn) throws XTCexception{
		return new PalDouble(this.doubleValue() + pn.doubleValue());
	}
	
	public PalNumeric minus(PalNumeric pn) throws XTCexception{
		return new PalDouble(this.doubleValue() - pn.doubleValue());
	}
	
	public PalNumeric times(PalNumeric pn) throws XTCexception{
		return new PalDouble(this.doubleValue() * pn.doubleValue());
	}
	
	/**
	 * A divisor of 0.0 or -0.0 both match val == 0 and raise a dynamic error; otherwise e.g. 1 div
	 * 4 gives 0.25.
	 */
	public PalNumeric div(PalNumeric pn) throws XTCexception{
		double val = pn.doubleValue();
		if(val == 0)
			throw new XTCexception("PalDouble [div] DynamicError: Division by zero");
			return new PalDouble(this.doubleValue() / val);
	}
	
	/**
	 * The int cast truncates toward zero and clamps to the int range, so 1e12 idiv 1 yields
	 * Integer.MAX_VALUE.
	 */
	public PalNumeric idiv(PalNumeric pn) throws XTCexception{
		double val = pn.doubleValue();
		if(val == 0)
			throw new XTCexception("PalDouble [idiv] DynamicError: Division by zero");
		return new PalInteger((int)(this.doubleValue() / val));
	}
	
	/**
	 * The remainder keeps the dividend's sign: 5.5 mod 2 gives 1.5 and -5.5 mod 2 gives -1.5,
	 * while a zero divisor produces NaN.
	 */
	public PalNumeric mod(PalNumeric pn) throws XTCexception{
		return new PalDouble(this.doubleValue() % pn.doubleValue());
	}
	
	
	/**
	 * The string fallback compares Double.toString text, so it only matches another value whose
	 * string form is identical, such as "2.0".
	 */
	public boolean eq(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.doubleValue() == val);
		}catch(XTCexception e){
			return (this.stringValue().equals(pat.stringValue()));
		}
	}
	
	public boolean ne(PalAtomic pat) throws XTCexception{
		return !(this.eq(pat));
	}
	
	public boolean lt(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.doubleValue() < val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) < 0);
		}
	}
	
	public boolean le(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.doubleValue() <= val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) <= 0);
		}
	}
	
	public boolean gt(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.doubleValue() > val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) > 0);
		}
	}
	
	public boolean ge(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.doubleValue() >= val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) >= 0);
		}
	}
	
	public int intValue() throws XTCexception{
		return this.value.intValue();
	}
	
	public double decValue() throws XTCexception{
		return this.value;
	}
	
	public double doubleValue() throws XTCexception{
		return this.value;
	}
	
	/**
	 * Nonzero values and NaN count as true; 0.0 and -0.0 count as false.
	 */
	public boolean booleanValue() throws XTCexception{
		return (this.doubleValue() != 0.0);
	}
	
	public String stringValue(){
		return this.value.toString();
	}

}
