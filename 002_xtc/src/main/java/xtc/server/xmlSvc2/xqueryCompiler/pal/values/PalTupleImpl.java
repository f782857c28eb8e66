package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

import xtc.server.XTCexception;

/**
 * The implemention of a PalTuple.  
 * If a singleton item is required for an XQuery operation and 
 * the tuple is empty or has more than one element, an exception
 * is thrown.
 */
public class PalTupleImpl implements PalTuple {

    private PalItem[] tuple;
    /**
     * The tuple size is pos + 1; array slots beyond pos can exist as spare capacity.
     */
    int pos;   // position of the last elem, -1 is empty

    /**
     * Constructor from known size, tuple must be tupleized
     * @param size size of tuple
     */
    public PalTupleImpl(int size) {
	tuple = new PalItem[size];
	// The array has room for size items, but none count until they are added.
	pos = -1;
    }

    /**
     * Constructor from list of items
     * @param tuple_init list of items to put in tuple
     */
    public PalTupleImpl(PalItem[] tuple_init) {
	tuple = tuple_init;
	// Every slot of the given array counts as filled, nulls included.
	pos = tuple.length - 1;
    }

    /**
     * Constructor from list of items and a size
     * @param tuple_init list of items to put in tuple
     * @param pos_init position of last element in list (-1 for empty)
     */
    public PalTupleImpl(PalItem[] tuple_init, int pos_init) {
	tuple = tuple_init;
	pos = pos_init;
    }

    /**
     * Constructor from list of PalTuples
     * Build a new tuple by combining the fields of all tuples
     * @param tuplelist list of items
     * @exception XTCexception
     */
    public PalTupleImpl(PalTuple... tuplelist) throws XTCexception {
        // The first pass only sums the sizes so the array can be allocated once at its final
        // length.
        int tsize = 0;
        for (int i = 0; i < tuplelist.length; i++) {
		tsize = tsize + tuplelist[i].tupleSize();
        }
        tuple = new PalItem[tsize];
        int count = 0;
        for (int i = 0; i < tuplelist.length; i++) {
            for (int j = 0; j < tuplelist[i].tupleSize(); j++) {
                // Fields keep their order: all fields of the first tuple, then the second, and so
                // on.
                tuple[count] = tuplelist[i].getTupleItemAtPos(j);
                count++;
            }
        }
        pos = tuple.length - 1;
    }

    /**
     * Overloaded equality
     * @param tuple1 second tuple
     * @return boolean
     * @exception XTCexception
     */
    @Override
    public boolean equals(PalTuple tuple1) throws XTCexception {
        // Tuples of different sizes are unequal without comparing any fields.
        if ((tuple1.tupleSize() != this.tupleSize())) {
            return false;
        }
        for (int i = 0; i < this.tupleSize(); i++) {
            // Each field is compared by value; compareTo may throw when the two fields are of
            // different types.
            if (this.getTupleItemAtPos(i).compareTo(tuple1.getTupleItemAtPos(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove all fields from tuple except list
     * @param list listing fields to keep
     * @return PalTuple
     * @exception XTCexception invalid list
    */
    @Override
    public PalTuple project(int[] list) throws XTCexception {
        // The kept fields follow the order of list and may repeat one field, e.g. list {2, 0}
        // gives the third field then the first.
        PalItem[] new1 = new PalItem[list.length];
        for (int i = 0; i < list.length; i++) {
            new1[i] = this.getTupleItemAtPos(list[i]);
        }
        return new PalTupleImpl(new1, list.length - 1);
    }

    /**
     * Create a new tuple consisting of this item and a new item
     * @param item appended tuple
     * @return PalTuple
     */
    @Override
    public PalTuple addItemToTuple(PalItem item) {
	// The marker advances first; when it reaches the array length the array gains two slots before
	// the item is stored.
	pos++;
	if (pos == tuple.length) {
	    extend(2);
	}
	tuple[pos] = item;
	// This tuple is changed in place and returned, not copied.
	return this;
    }

    /**
     * @return this tuple with one less field
     * @exception XTCexception tuple size is 1 
     */
    @Override
    public PalTuple removeLastField() throws XTCexception {
        // Removing the last field must leave at least one, so a tuple of size 1 or 0 throws.
        if (pos >= 1) {
            pos = pos - 1;
            return this;
        } else {
            throw new XTCexception("Cannot remove last field from tuple of size 1 " + this.toString());
        }
    }

    /**
     * Add one tuple to another at a specific position
     * @param tuple1 tuple to be addded
     * @param in_pos starting position in this tuple
     * @return PalTuple
     */
    @Override
    public PalTuple addItemToTuple(PalTuple tuple1, int in_pos) throws XTCexception {
	// If the incoming fields would not fit, the array is grown by just the shortfall and the call
	// retried, e.g. length 3, in_pos 2, size 4 grows by 3.
	if( in_pos + tuple1.tupleSize() > tuple.length) {
	    return extend(in_pos + tuple1.tupleSize() - tuple.length).addItemToTuple(tuple1, in_pos);
	} else if (in_pos - 1 != pos) {
	    throw new XTCexception("PalTupleImpl [add] not starting at tuple boundary: " + in_pos + ":" + 
				   tuple1 + "=->" + this);
	}
	for (int i = 0; i < tuple1.tupleSize(); i++) {
	    tuple[in_pos+i] = tuple1.getTupleItemAtPos(i);
	    // The marker moves with each stored field, so after the loop the size has grown by the
	    // size of tuple1.
	    pos++;
	}
	return this;
    }

    /**
     * Copies the fields of a tuple into a new tuple
     * @return PalTuple
     * @exception XTCexception
     */
    @Override
    public PalTuple copy() throws XTCexception {
	// The copy keeps the same capacity but only the filled slots are copied; the item objects are
	// shared, not copied.
	PalItem[] new1 = new PalItem[tuple.length];
	for (int i = 0 ; i <= pos; i++) {
	    new1[i] = tuple[i];
	}
	return new PalTupleImpl(new1, pos);
    }

    /**
     * Extend the tuple by size
     * @param extension Add null values to tuple
     */
    @Override
    public PalTuple extend(int extension) {
	// Zero or a negative extension leaves the array as it is.
	if (extension < 1) {
	    return this;
	}
	PalItem[] new1 = new PalItem[tuple.length + extension];
	for (int i = 0; i < tuple.length; i++) {
	    new1[i] = tuple[i];
	}
	// Only capacity changes; pos stays put, so the new null slots do not count toward the size.
	this.tuple = new1;
	return this;
    }

    /** 
     * Access the item at position index
     * @param pos index of item
     * @exception XTCexception
     */
    @Override
    public PalItem getTupleItemAtPos(int pos) throws XTCexception {
        // The check is against capacity, not size, so a slot past the last element can return
        // null.
        if ((pos < 0) || (pos > tuple.length-1)) {
	    throw new XTCexception("PalTuple [getItemAtPos] position out of range; position " + pos + 
                                   " tuple " + this.toString());
        }
        return tuple[pos];
    }

    /** 
     * Set the item at position index
     * @param pos position of the item in the tuple (base 0)
     * @param item new value
     * @exception XTCexception
     */
    @Override
    public PalTuple setTupleItemAtPos(int pos, PalItem item) throws XTCexception {
	if ((pos < 0) || (pos >= tuple.length)) {
	    throw new XTCexception("Could not add an item to position " + pos);
	}
	tuple[pos] = item; 
	// Setting a slot past the last element moves the marker there, which makes any slots skipped
	// in between count as fields.
	if (pos > this.pos) {
	    this.pos = pos;
	}
	return this;
    }

    /**
     * Test the boolean value of a tuple, The value is
     * true for a singleton non empty sequence
     * true for a non singleton sequence with an item
     * false for the empty list
     * @return boolean
     * @exception XTCexception
     */
    @Override
    public boolean booleanValue() throws XTCexception {
	// A one-field tuple takes the truth value of its item; any larger tuple is true, and an empty
	// one is false.
	if (this.isSingletonTuple() ) {
	    return getSingletonItemFromTuple().booleanValue();
	}
	return (pos > -1);
    }

    /**
     * Test if this expression is equal the empty list
     * @return boolean
     * @exception XTCexception
     */
    @Override
    public boolean isEmptySequence() throws XTCexception {
         // Only a one-field tuple can count as empty, and only when its item is an empty sequence.
         if (isSingletonTuple()) {
             return getSingletonItemFromTuple().isEmptySequence();
         }
         return false;
    }    

    /**
     * @return size of the tuple
     */
    @Override
    public int tupleSize() {return pos + 1;}

    /**
     * @return true if this is tuple of size 1
     */
    @Override
    public boolean isSingletonTuple() {
	return (pos == 0);
    }

    /**
     * If this is a singleton tuple, then return the item
     * @return PalItem
     * @exception XTCexception
     */
    @Override
    public PalItem getSingletonItemFromTuple() throws XTCexception {
	if (isSingletonTuple()) {
	    return tuple[0];
	}
	throw new XTCexception("PalTupleImpl [getSingletonItem] not singleton");
    }

    /**
     * Print a string for this tuple
     * @return StringBuilder
     */
    @Override
    public StringBuilder toString(String indent) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // Separators go between fields only; the last field is added after the loop so no comma
        // trails it.
        for (int i = 0; i < pos; i++) {
            builder.append(tuple[i].toString(indent));
            builder.append(", ");
        }
        if (pos >= 0) {
            builder.append(tuple[pos].toString(indent));
        }
        builder.append("]");
        return builder;
    }

    /**
     * @return string for this tuple
     */
    @Override
    public String toString() {
	return this.toString("").toString();
    }

}
