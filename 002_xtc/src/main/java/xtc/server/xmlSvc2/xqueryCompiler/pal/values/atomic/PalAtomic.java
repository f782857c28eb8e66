/*
 * Base for the atomic values (boolean, string and numeric types) that orders and equates them
 * through six comparison methods each subclass supplies, plus int, decimal, double and string
 * conversions. compareTo and the tuple form of equals are built only from eq and lt, so subclasses
 * need those two to agree.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalAbstractItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public abstract class PalAtomic extends PalAbstractItem implements PalItem{
	public abstract StringBuilder toString(String s);
	
	/**
	 * Tries eq first, then lt, and otherwise reports 1; e.g. 5 against 3 gives eq false and lt
	 * false, so 1. A non-atomic item throws.
	 */
	public int compareTo(PalItem pi) throws XTCexception{
		if(pi instanceof PalAtomic){
			if(this.eq((PalAtomic)pi))
				return 0;
			if(this.lt((PalAtomic)pi))
				return -1;
			return 1;
		}else
		throw new XTCexception("PalInteger [compareTo] Cannot compare item of type " + pi.getClass().getSimpleName() + " with a numeric");
	}
	
	public boolean equals(PalTuple tuple) throws XTCexception{
		if(tuple.tupleSize() == 1)
			return (this.compareTo(tuple.getTupleItemAtPos(0)) == 0);
		return false;
	}
	
	public abstract int intValue() throws XTCexception;
	public abstract double decValue() throws XTCexception;
	public abstract double doubleValue() throws XTCexception;
	public abstract String stringValue();
	
	public abstract boolean eq(PalAtomic pat) throws XTCexception;
	public abstract boolean ne(PalAtomic pat) throws XTCexception;
	public abstract boolean lt(PalAtomic pat) throws XTCexception;
	public abstract boolean le(PalAtomic pat) throws XTCexception;
	public abstract boolean gt(PalAtomic pat) throws XTCexception;
	public abstract boolean ge(PalAtomic pat) throws XTCexception;
}
