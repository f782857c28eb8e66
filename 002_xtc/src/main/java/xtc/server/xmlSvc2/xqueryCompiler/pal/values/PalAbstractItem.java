package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

import xtc.server.XTCexception;

/**
 * Abstract superclass of physical algebra items
 */
public abstract class PalAbstractItem implements PalItem {

    /**
     * Create a new tuple consisting of this item and a new item
     * @param item appended tuple
     * @return PalTuple
     */
    @Override
    public PalTuple addItemToTuple(PalItem item) {
	// The new tuple is full from the start, so its last-element marker sits at 1 and its size is
	// 2.
	PalItem[] new1 = new PalItem[2];
	new1[0] = this;
	new1[1] = item;
	return new PalTupleImpl(new1);
    }

    /**
     * Add one tuple to another at a specific position
     * @param tuple1 tuple to be addded
     * @param pos starting position in this tuple
     * @return PalTuple
     * @exception XTCexception
    */
    @Override
    public PalTuple addItemToTuple(PalTuple tuple1, int pos) throws XTCexception {
	// A single item fills position 0, so appending can only begin at position 1; any other start
	// would leave a gap or overwrite this item.
	if( pos == 1) {
            // First grow into a tuple with room for the incoming fields, with only this item
            // counted, then append into it at the same position.
            return extend(tuple1.tupleSize()).addItemToTuple(tuple1, pos);
	} else {
	    throw new XTCexception("PalAbstractItem [add] may not be called on a singleton tuple with a starting index != 1");
	}
    }

    /**
     * Extend a tuple to have additional fields
     * @param size number of additional fields
     * @return PalTuple
     */
    @Override
    public PalTuple extend(int size) {
        // One slot holds this item; the remaining size slots stay null until filled.
        PalItem[] list = new PalItem[1 + size];
        list[0] = this;
	// Marker 0 counts only this item, so extend(2) gives a tuple of size 1 with capacity 3.
	return new PalTupleImpl(list, 0);
    }

    /**
     * @return copy of this item as a tuple
     */
    @Override
    public PalTuple copy() throws XTCexception {
	PalItem[] list = new PalItem[1];
	list[0] = this;
	// The copy of the wrapping tuple is what gets returned, so the one-element array made here
	// does not escape.
	return new PalTupleImpl(list).copy();
    }

    /** 
     * Access the item at position
     * @param pos position of this tuple
     * @return PalItem
     * @exception XTCexception
     */
    @Override
    public PalItem getTupleItemAtPos(int pos) throws XTCexception {
        // The test accepts only pos 0, the one position a single item has.
        if (pos < 1 && pos >= 0) {
            return this;
        } else {
	    throw new XTCexception("PalAbstractItem [getItemAtPos] cannot access position " + pos);
        }
    }

    /** 
     * Only position 0 can be set; a new tuple holding the item is returned
     * @param pos position of this tuple
     * @param item new value
     * @return PalTuple
     * @exception XTCexception
     */
    @Override
    public PalTuple setTupleItemAtPos(int pos, PalItem item) throws XTCexception {
        if (pos == 0 ) {
            // The result is a new one-field tuple holding the given item; this item is not kept in
            // it.
            return new PalTupleImpl(1).addItemToTuple(item);
        } else {
	    throw new XTCexception("Could not add an item to position " + pos);
        }
    }

    /**
     * @return this item; projection is not applied to a single item
     * @exception XTCexception
     */
    @Override
    public PalTuple project(int[] list) throws XTCexception {
	// The list is not consulted, so any field list gives back this item unchanged.
	return this;
    }

    /**
     * @return boolean value of tuple
     * @exception XTCexception
     */
    @Override
    public abstract boolean booleanValue() throws XTCexception;	

    /**
     * @return false, a single item is not the empty sequence
     */
    @Override
    public boolean isEmptySequence() {return false;}    

    /**
     * @return size of a singleton item
     */
    @Override
    public int tupleSize() {return 1;}

    /**
     * @return true
     */
    @Override
    public boolean isSingletonTuple() {return true;}

    /**
     * remove last field
     */
    @Override
    public PalTuple removeLastField() throws XTCexception {
        // A single item always has size 1, so there is never a field that can be removed.
        throw new XTCexception("Cannot remove last field from tuple of size 1");
    }

    /**
     * @return item
     */
    @Override
    public PalItem getSingletonItemFromTuple() {return this;}

    /**
     * Print a string for this item
     * @return StringBuilder
     */
    @Override
    public abstract StringBuilder toString(String indent);

    /**
     * Determine if the objects are value equal
     * @param item algebra term to compare with
     * @return int 0 for equality, + or - as less than or greater than
     * @exception XTCexception objects are of different types
     */
    @Override
    public abstract int compareTo(PalItem item) throws XTCexception;

}
