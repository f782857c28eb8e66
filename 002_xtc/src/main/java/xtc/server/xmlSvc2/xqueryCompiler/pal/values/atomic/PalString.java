/*
 * Wraps a Java String as an atomic value. Against another string it compares lexically by
 * String.compareTo; against any other atomic it hands the comparison to that operand with the
 * operator mirrored, so the other type decides how the string is converted. Numeric and boolean
 * conversions parse the text on demand.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

public class PalString extends PalAtomic implements PalItem {

	private String value;
	
	public PalString(String val){
		this.value = val;
	}
		
	public StringBuilder toString(String recurse){
		return new StringBuilder(this.value);
	}
	
	public String toString(){
		return this.value;
	}
	
	/**
	 * Delegating means "3" eq the integer 3 runs PalInteger.eq, which parses "3" through
	 * doubleValue and compares 3.0 with 3.
	 */
	public boolean eq(PalAtomic pat) throws XTCexception{
		if(!(pat instanceof PalString))
			return pat.eq(this);
		return (this.value.equals(pat.stringValue()));
	}
	
	public boolean ne(PalAtomic pat) throws XTCexception{
		return !(this.eq(pat));
	}
	/**
	 * Mirroring keeps the meaning: "a" lt x becomes x gt "a".
	 */
	public boolean lt(PalAtomic pat) throws XTCexception{
		if(!(pat instanceof PalString))
			return pat.gt(this);
		return (this.value.compareTo(pat.stringValue()) < 0);
	}
	
	public boolean le(PalAtomic pat) throws XTCexception{
		if(!(pat instanceof PalString))
			return pat.ge(this);
		return (this.value.compareTo(pat.stringValue()) <= 0);
	}
	
	public boolean gt(PalAtomic pat) throws XTCexception{
		if(!(pat instanceof PalString))
			return pat.lt(this);
		return (this.value.compareTo(pat.stringValue()) > 0);
	}
	
	public boolean ge(PalAtomic pat) throws XTCexception{
		if(!(pat instanceof PalString))
			return pat.le(this);
		return (this.value.compareTo(pat.stringValue()) >= 0);
	}
	
	/**
	 * A parse failure is reported through XTCdiagMgr.addException, and -1 is returned if that call
	 * comes back.
	 */
	public int intValue() throws XTCexception{
		try{
			return Integer.parseInt(this.value);
		}catch(Exception e){
			XTCdiagMgr.addException(25, 34, "Could not convert from STIRNG to INTEGER");
		}
		return -1;
	}

	public double doubleValue() throws XTCexception{
		try{
			return Double.parseDouble(this.value);
		}catch(Exception e){
			XTCdiagMgr.addException(25, 34, "Could not convert from STIRNG to DOUBLE");
		}
		return -1;
	}
	
	public double decValue() throws XTCexception{
		try{
			return Double.parseDouble(this.value);
		}catch(Exception e){
			XTCdiagMgr.addException(25, 34, "Could not convert from STIRNG to DECIMAL");
		}
		return -1;
	}
	
	/**
	 * Empty text is false and integer text is true unless it is zero; any other text is true,
	 * "0.0" included, since parseInt rejects it.
	 */
	public boolean booleanValue() throws XTCexception{
		if(this.value.equals(""))
			return false;
		try{
			return (Integer.parseInt(this.value) != 0);
		}catch(Exception e){
			return true;
		}
	}

	
	public String stringValue(){
		return this.value;
	}
}
