package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

import xtc.server.XTCexception;

/**
 * Tuples (Singleton or fixed sized) represent static structures of sets of field,position pairs
 * The position is a nonnegative integer that gives the position of the field
 */
public interface PalTuple {

    /**
     * Remove all fields from tuple except list
     * @param list listing fields to keep
     * @return PalTuple
     * @exception XTCexception
     */
    public PalTuple project(int[] list) throws XTCexception;

    /**
     * Create a new tuple consisting of this item and a new item
     * @param item1 appended tuple
     * @return PalTuple
     */
    public PalTuple addItemToTuple(PalItem item1);
    
    /**
     * Add another tuple to the end of this tuple 
     * @param tuple1 tuple to add
     * @exception XTCexception
     */
    public PalTuple addItemToTuple(PalTuple tuple1, int pos) throws XTCexception;

   /**
     * @return copy of the tuple
     * @exception XTCexception
     */    
    public PalTuple copy() throws XTCexception;

    /**
     * Extend the tuple by size
     * @param size Add null values to tuple
     */
    public PalTuple extend(int size);

    /** 
     * Access the item at position index
     * @param pos index of item
     * @exception XTCexception
     */
    public PalItem getTupleItemAtPos(int pos) throws XTCexception;

    /** 
     * Set the item at position index
     * @param pos position of the item in the tuple (base 0)
     * @param item new value
     * @exception XTCexception
     */
    public PalTuple setTupleItemAtPos(int pos, PalItem item) throws XTCexception;

    /**
     * @return boolean valuation of the tuple
     * @exception XTCexception
     */    
    public boolean booleanValue() throws XTCexception;

    /**
     * Test if this expression is an empty list
     * @return boolean
     * @exception XTCexception
     */
    public boolean isEmptySequence() throws XTCexception;

    /**
     * @return int
     */
    public int tupleSize();

    /**
     * Test is this tuple is a singleton item (sequence of length 1)
     * @return boolean
     */
    public boolean isSingletonTuple();

    /**
     * @return this item if this is of type PalItem, otherwise it returns the singleton item of the singleton sequence
     * @exception XTCexception
     */
    public PalItem getSingletonItemFromTuple() throws XTCexception;

    /**
     * Printing support
     * @param indent prepend to each line
     * @return StringBuilder
     */
    public StringBuilder toString(String indent);

    /**
     * Reduce the size of the tuple
     * @return PalTuple with one less field
     * @exception XTCexception
     */
    public PalTuple removeLastField() throws XTCexception;

    /**
     * Determine if two objects are value equal
     */
    public boolean equals(PalTuple tuple) throws XTCexception;

}
