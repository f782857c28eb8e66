/*
 * Wraps a Java int as an integer atomic value. Addition, subtraction, multiplication and mod pick
 * the result type from the runtime class of the other operand, so int with int stays a PalInteger
 * while a double or decimal operand promotes the result; div always produces a PalDouble and idiv
 * a truncated PalInteger. Comparisons widen this value to double against the other operand's
 * doubleValue, falling back to string comparison when that conversion throws XTCexception.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

public class PalInteger extends PalNumeric implements PalItem {
	
	private Integer value;

	public PalInteger(Integer val){
		this.value = val;
	}
	
	public PalInteger(int val){
		this.value = new Integer(val);
	}
	
	/**
	 * Integer's string constructor takes only an optionally signed decimal integer within int
	 * range, so "3.5", " 7" or "" end in the catch and are reported through XTCdiagMgr.
	 */
	public PalInteger(String val) throws XTCexception{
		try{
			this.value = new Integer(val);
		}catch(Exception e){
			XTCdiagMgr.addException(25, 29, "Could not instanciate PalInteger. Nested exception is: " + e.toString());
		}
	}
	
	public StringBuilder toString(String recurse){
		return new StringBuilder(this.value.toString());
	}
	
	public String toString(){
		return this.value.toString();
	}
	
	/**
	 * An int result uses Java int arithmetic and wraps on overflow, e.g. 2147483647 plus 1 gives
	 * -2147483648; an operand of any other PalNumeric subclass is rejected with an exception.
	 */
	public PalNumeric plus(PalNumeric pn) throws XTCexception{
		if(pn instanceof PalInteger){
			return new PalInteger(this.value + pn.intValue());
		}else if(pn instanceof PalDouble){
			return new PalDouble(this.value + pn.doubleValue());
		}else if(pn instanceof PalDecimal){
			return new PalDecimal(this.value + pn.decValue());
		}else 
			throw new XTCexception("PalInteger [plus] DynamicError: Could not cast following type to a numeric: " + pn.getClass().getSimpleName());
	}
	
	public PalNumeric minus(PalNumeric pn) throws XTCexception{
		if(pn instanceof PalInteger){
			return new PalInteger(this.value - pn.intValue());
		}else if(pn instanceof PalDouble){
			return new PalDouble(this.value - pn.doubleValue());
		}else if(pn instanceof PalDecimal){
			return new PalDecimal(this.value - pn.decValue());
		}else 
			throw new XTCexception("PalInteger [minus] DynamicError: Could not cast following type to a numeric: " + pn.getClass().getSimpleName());
	}
	
	public PalNumeric times(PalNumeric pn) throws XTCexception{
		if(pn instanceof PalInteger){
			return new PalInteger(this.value * pn.intValue());
		}else if(pn instanceof PalDouble){
			return new PalDouble(this.value * pn.doubleValue());
		}else if(pn instanceof PalDecimal){
			return new PalDecimal(this.value * pn.decValue());
		}else 
			throw new XTCexception("PalInteger [times] DynamicError: Could not cast following type to a numeric: " + pn.getClass().getSimpleName());
	}
	
	/**
	 * Division is done in double even for two integers, so 7 div 2 gives 3.5 rather than 3.
	 */
	public PalNumeric div(PalNumeric pn) throws XTCexception{
		double val = pn.doubleValue();
		if(val == 0)
			throw new XTCexception("PalInteger [div] DynamicError: Division by zero");
		return new PalDouble(this.value.intValue() / val);
	}
	
	/**
	 * The other operand is used as a double, and the quotient is cut to an int, so a divisor
	 * like 0.5 doubles the value.
	 */
	public PalNumeric idiv(PalNumeric pn) throws XTCexception{
		double val = pn.doubleValue();
		if(val == 0)
			throw new XTCexception("PalInteger [idiv] DynamicError: Division by zero");
		return new PalInteger((int)(this.value.intValue() / val));
	}
	
	/**
	 * Each branch checks its divisor for zero before taking the remainder, whose sign follows this
	 * value, e.g. -7 mod 3 gives -1 and 7 mod 2.5 gives the PalDouble 2.0.
	 */
	public PalNumeric mod(PalNumeric pn) throws XTCexception{
		if(pn instanceof PalInteger){
			int val = pn.intValue();
			if(val == 0)
				throw new XTCexception("PalInteger [mod] DynamicError: Division by zero");
			return new PalInteger(this.value.intValue() % val);
		}else if(pn instanceof PalDouble){
			double val = pn.doubleValue();
			if(val == 0)
				throw new XTCexception("PalInteger [mod] DynamicError: Division by zero");
			return new PalDouble(this.value.intValue() % val);
		}else if(pn instanceof PalDecimal){
			double val = pn.decValue();
			if(val == 0)
				throw new XTCexception("PalInteger [mod] DynamicError: Division by zero");
			return new PalDecimal(this.value.intValue() % val);
		}else 
			throw new XTCexception("PalInteger [div] DynamicError: Could not cast following type to a numeric: " + pn.getClass().getSimpleName());
	}
	
	
	/**
	 * Widening to double makes 3 equal to 3.0 from a PalDouble, and a PalString "3" also matches
	 * when its doubleValue parses.
	 */
	public boolean eq(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.value.intValue() == val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) == 0);
		}
	}
	
	public boolean ne(PalAtomic pat) throws XTCexception{
		return !(this.eq(pat));
	}
	
	/**
	 * In the string fallback the order is lexical, so 10 sorts before 9 there.
	 */
	public boolean lt(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.value.intValue() < val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) < 0);
		}
	}
	
	public boolean le(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.value.intValue() <= val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) <= 0);
		}
	}
	
	public boolean gt(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.value.intValue() > val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) > 0);
		}		
	}
	
	public boolean ge(PalAtomic pat) throws XTCexception{
		try{	
			double val = pat.doubleValue();
			return (this.value.intValue() >= val);
		}catch(XTCexception e){
			return (this.stringValue().compareTo(pat.stringValue()) >= 0);
		}
	}
	
	public double decValue() throws XTCexception{
		return this.value.doubleValue();
	}
	
	public int intValue() throws XTCexception{
		return this.value.intValue();
	}

	public double doubleValue() throws XTCexception{
		return this.value.doubleValue();
	}
	
	/**
	 * Only zero is false; any other value, negative included, is true.
	 */
	public boolean booleanValue() throws XTCexception{
		return (this.value.intValue() != 0);
	}
	
	public String stringValue(){
		return this.value.toString();
	}
}
