/*
 * Wraps a single boolean as an atomic value, ordering false before true and converting to 1 or 0
 * for numeric use and to "true" or "false" as text.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

public class PalBoolean extends PalAtomic implements PalItem{

	private boolean value;
	
	public PalBoolean(boolean value){
		this.value = value;
	}
		
	public StringBuilder toString(String recurse){
		if(this.value)
			return new StringBuilder("true");
		else
			return new StringBuilder("false");
	}
	
	public String toString(){
		if(this.value)
			return "true";
		else
			return "false";
	}
	
	public boolean and(PalBoolean pb){
		return this.value && pb.booleanValue();
	}
	
	public boolean or(PalBoolean pb){
		return this.value || pb.booleanValue();
	}
	
	public boolean not(){
		return !this.value;
	}
	
	/**
	 * The other operand is read through booleanValue, so a number or string is first reduced to
	 * true or false; e.g. against the string "abc" eq holds when this value is true.
	 */
	public boolean eq(PalAtomic pat) throws XTCexception{
		return (this.value == pat.booleanValue());
	}
	
	public boolean ne(PalAtomic pat) throws XTCexception{
		return (this.value != pat.booleanValue());
	}
	
	/**
	 * With false below true, lt holds only for false against true, and le fails only for true
	 * against false, e.g. true le false gives !true || false = false.
	 */
	public boolean lt(PalAtomic pat) throws XTCexception{
		return (!this.value && pat.booleanValue());
	}
	
	public boolean le(PalAtomic pat) throws XTCexception{
		return (!this.value || pat.booleanValue());
	}
	
	public boolean gt(PalAtomic pat) throws XTCexception{
		return (this.value && !pat.booleanValue());
	}
	
	public boolean ge(PalAtomic pat) throws XTCexception{
		return (this.value || !pat.booleanValue());
	}
	
	public int intValue() throws XTCexception{
		if(this.value)
			return 1;
		else return 0;
	}
	
	public double doubleValue() throws XTCexception{
		if(this.value)
			return 1.0;
		else return 0.0;
	}
	
	public double decValue() throws XTCexception{
		if(this.value)
			return 1.0;
		else return 0.0;
	}
	
	public boolean booleanValue(){
		return this.value;
	}

	public String stringValue(){
		if(this.value)
			return "true";
		else return "false";
	}
}
