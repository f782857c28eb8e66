/*
 * Holds a decimal number as a Java Double and implements arithmetic and comparison for it.
 * Arithmetic reads the other operand through doubleValue and returns a new PalDecimal, except
 * idiv, which returns a truncated PalInteger. Comparisons try a numeric comparison first and fall
 * back to comparing string forms when converting the other operand throws XTCexception.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

public class PalDecimal extends PalNumeric implements PalItem{
	
	private Double value;
	
	public PalDecimal(Double val){
		this.value = val;
	}
	
	public PalDecimal(double val){
		this.value = new Double(val);
	}
	
	/**
	 * Parses with Double's string rules, so "1.5", "1e3" and "NaN" are accepted; text such as
	 * "abc" goes to the catch and is reported through XTCdiagMgr.
	 */
	public PalDecimal(String val) throws XTCexception{
		try{
			this.value = new Double(val);
		}catch(Exception e){
			XTCdiagMgr.addException(25, 29, "Could not instanciate PalDecimal. Nested exception is: " + e.toString());
		}
	}
	
	public StringBuilder toString(String recurse){
		return new StringBuilder(this.value.toString());
	}
	
	/**
	 * Double.toString is used, so a whole value prints with a fraction, e.g. 2 as "2.0", and large
	 * values in E notation.
	 */
	public String toString(){
		return this.value.toString();
	}
	
	
	public PalNumeric plus(PalNumeric pn) throws XTCexception{
		return new PalDecimal(this.decValue() + pn.doubleValue());
	}
	
	public PalNumeric minus(PalNumeric pn) throws XTCexception{
		return new PalDecimal(this.decValue() - pn.doubleValue());
	}
	
	public PalNumeric times(PalNumeric pn) throws XTCexception{
		return new PalDecimal(this.decValue() * pn.doubleValue());
	}
	
	public PalNumeric div(PalNumeric pn) throws XTCexception{
		double val = pn.doubleValue();
		if(val == 0)
			throw new XTCexception("PalDouble [div] DynamicError: Division by zero");
		return new PalDecimal(this.doubleValue() / val);
	}
	
	/**
	 * The cast to int cuts toward zero: 7.5 idiv 2 gives 3.75, then 3, and -7.5 idiv 2 gives -3.
	 */
	public PalNumeric idiv(PalNumeric pn) throws XTCexception{
		double val = pn.doubleValue();
		if(val == 0)
			throw new XTCexception("PalDouble [idiv] DynamicError: Division by zero");
		return new PalInteger((int)(this.doubleValue() / val));
	}
	
	/**
	 * Uses Java's double remainder, whose sign follows this value: -7.5 mod 2 gives -1.5, and a
	 * zero divisor gives NaN instead of an exception.
	 */
	public PalNumeric mod(PalNumeric pn) throws XTCexception{
		return new PalDecimal(this.decValue() % pn.doubleValue());
	}
	
	
	/**
	 * Only an XTCexception from the other operand's decValue leads to the string fallback, which
	 * compares Double.toString text lexically.
	 */
	public boolean eq(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.decValue();
			return (this.decValue() == val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) == 0);
		}
	}
	
	public boolean ne(PalAtomic pat) throws XTCexception{
		return !(this.eq(pat));
	}
	
	public boolean lt(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.decValue();
			return (this.decValue() < val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) < 0);
		}
	}
	
	public boolean le(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.decValue();
			return (this.decValue() <= val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) <= 0);
		}
	}
	
	public boolean gt(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.decValue();
			return (this.decValue() > val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) > 0);
		}
	}
	
	public boolean ge(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.decValue();
			return (this.decValue() >= val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) >= 0);
		}
	}
	
	public int intValue() throws XTCexception{
		return this.value.intValue();
	}

	public double doubleValue() throws XTCexception{
		return this.value.doubleValue();
	}
	
	public double decValue() throws XTCexception{
		return this.value.doubleValue();
	}
	
	/**
	 * Any nonzero value is true, NaN included since NaN != 0.0 holds.
	 */
	public boolean booleanValue() throws XTCexception{
		return (this.decValue() != 0.0);
	}
	
	public String stringValue(){
		return this.value.toString();
	}
}
