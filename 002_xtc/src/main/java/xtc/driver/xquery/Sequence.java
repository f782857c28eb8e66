package xtc.driver.xquery;

import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

/**
 * Sequence represents the result of an XQuery and could contain items or an XMLStream or both. A sequence could be iterated
 * by application level programs or the result could be accessed directly as an XMLStream
 *
 */
public interface Sequence extends Iterable<Item> {
	
	/**
	 * Get the Item from a specified index position.
	 * The index starts with zero and ends with the "number of items" minus one.
	 * @param position A number that indicates the item position.
	 * @return Item at the specified position.
	 * @throws IndexOutOfBoundsException If there is no item at the specified index.
	 * @throws XQueryException If the Sequence has been closed.
	 */
	public Item getItem(int position) throws IndexOutOfBoundsException, XQueryException;
	
	/**
	 * Returns the number of items in a given Sequence
	 * 
	 *@return Number of items in a Sequence.
	 *@throws XQueryException If the Sequence has been closed
	 */
	public int count() throws XQueryException;
	
	/**
	 * Get contents of the sequence as XML stream.
	 * If the Sequence contains an XMLStreamReader, this method returns a reference to this reader.
	 * @return XMLStreamReader reference for the sequence.
	 * @throws XQueryException if the sequence has no XMLStreamReader, or if the sequence is closed
	 */
	public XMLStreamReader getAsStream() throws XQueryException;
	
	/**
	 * Returns an iterator over the items of a sequence.
	 * @return Iterator over this sequence
	 */
	@Override
	public Iterator<Item> iterator ();
	
	/**
	 * Closes this sequence
	 * @throws XQueryException if it has already been closed.
	 */
	public void close () throws XQueryException;
}
