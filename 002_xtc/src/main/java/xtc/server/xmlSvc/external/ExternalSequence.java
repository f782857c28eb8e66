/*
 * Collects external items in the order they are added and lets callers walk them with its own
 * iterator. Items added without a name get an empty name.
 */
package xtc.server.xmlSvc.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import xtc.driver.InfoObject;

public final class ExternalSequence implements Serializable, InfoObject,
		Iterable<ExternalItem> {

	private static final long serialVersionUID = -834184276274778097L;

	private ArrayList<ExternalItem> items = new ArrayList<ExternalItem>();

	/**
	 * Add an item to the Sequence
	 * 
	 * @param value
	 * @param type
	 */
	public void add(String value, ExternalItemType type) {
		items.add(new ExternalItem("", value, type));
	}

	/**
	 * Shorthand that stores the value as a STRING item with an empty name.
	 */
	public void add(String value) {
		add(value, ExternalItemType.STRING);
	}

	/**
	 * 
	 * @param name
	 * @param value
	 * @param type
	 */
	public void add(String name, String value, ExternalItemType type) {
		items.add(new ExternalItem(name, value, type));
	}

	public Iterator<ExternalItem> iterator() {
		return new SeqIterator<ExternalItem>();
	}

	/**
	 * Walks items by index, so items added during a walk are still reached. next returns null past
	 * the end rather than throwing.
	 */
	private final class SeqIterator<E> implements Iterator<E>, Serializable {
		private int count = 0;

		public boolean hasNext() {
			if (count < items.size()) {
				return true;
			} else {
				return false;
			}
		}

		@SuppressWarnings("unchecked")
		public E next() {
			if (count < items.size()) {
				Object o = items.get(count);
				count++;
				return (E) o;
			} else {
				return null;
			}
		}

		/**
		 * Removes the item the last next returned and steps count back, so the following item is
		 * not skipped. It must follow a next.
		 */
		public void remove() {
			items.remove(--count);
		}
	}

	public int getSize() {
		return items.size();
	}
}
