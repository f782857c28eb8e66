/*
 * Holds an ordered list of result items plus an optional XML stream reader and a fixed
 * SequenceType. ExpressionImpl adds the items first and attaches the reader afterwards. The closed
 * flag blocks count, getItem, getAsStream and add, but not iteration.
 */
package xtc.driver.xquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

import xtc.server.nodeSvc.XTCnode;

final class SequenceImpl implements Sequence{

	private ArrayList<Item> items = null;
	private boolean closed = false;
	private SequenceType sequenceType = null;
	private XMLStreamReader xmlReader = null;
	
	/**
	 * A null type is rejected; this is the only place the item list is created.
	 */
	SequenceImpl (SequenceType sequenceType) throws XQueryException {
		if (sequenceType != null) {
			this.items = new ArrayList<Item>();
			this.sequenceType = sequenceType;
		}
		else throw new XQueryException("Cannot create untyped sequence");
	}
	
	/**
	 * Each node's data becomes an untyped item; null or empty data fails, and the error is
	 * rethrown with the original as its cause.
	 */
	SequenceImpl (SequenceType sequenceType, Collection<XTCnode> resultList) throws XQueryException {

		this(sequenceType);
		try {
			// copy items from result list to real sequence
			for (XTCnode node : resultList) {
				this.items.add(new ItemImpl(node.getData()));
			}
		} catch (XQueryException e) {
			throw new XQueryException("Could not create sequence", e);
		}
	}
	
	@Override
	public void close() throws XQueryException {
		if (!closed) {
			closed = true;
		}
		else throw new XQueryException ("Cannot close closed sequence");
	}
	
	@Override
	public int count() throws XQueryException {
		if (!closed) {
			return items.size();
		}
		else throw new XQueryException("Cannot get the number of elements in Sequence due to closed sequence");
	}

	@Override
	public XMLStreamReader getAsStream() throws XQueryException {
		// The reader is checked before the closed flag, so a closed sequence with no reader
		// reports the missing reader.
		if (this.xmlReader != null) {
			if (!this.closed) {
				return this.xmlReader;
			}
			else throw new XQueryException ("Cannot get stream from closed sequence");
		}
		else throw new XQueryException("Could not get XMLStreamReader");
	}
	
	void setXMLStreamReader (XMLStreamReader reader) {
		this.xmlReader = reader;
	}

	@Override
	public Item getItem(int position) throws XQueryException {
		if (!closed) {
			// An index out of range throws the unchecked IndexOutOfBoundsException rather than an
			// XQueryException.
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			}
			else throw new IndexOutOfBoundsException();
		}
		else throw new XQueryException("Cannot get Item " + position + " from closed sequence");
	}
	
	@Override
	public Iterator<Item> iterator () {
		return new SequenceIterator<Item>();
	}

	void add(Item item) throws XQueryException {
		if (!closed) {
			this.items.add(item);
		}
		else throw new XQueryException("Cannot add item to sequence because it is closed");
	}
	
	/**
	 * Reads the live list on each call, so items added during iteration show up; next returns null
	 * once the list is exhausted.
	 */
	private final class SequenceIterator<E> implements Iterator <E> {
		int count = 0;
		
		@Override
		public boolean hasNext() {
			return count < items.size();
		}

		@SuppressWarnings("unchecked")
		@Override
		public E next() {
			if (count < items.size()) {
				E temp = (E) items.get(count);
				count++;
				return temp;
			}
			else return null;
		}

		@Override
		public void remove() {
			// This removes the last element returned by next.
			if (count > 0) {
				// Decrementing keeps count pointing at the element that moved into the removed
				// slot; after next returns index 2, remove deletes index 2 and count goes back to
				// 2.
				items.remove(count - 1);
				count--;
			}
		}
	}
}
