/*
 * Keeps ints in a plain array that grows when an insert needs one more slot, while size marks how
 * many leading entries are in use. Reads, writes and searches only look at positions below size,
 * so spare capacity and values left behind by clear are never visible through get, contains,
 * toArray or toString.
 */
package xtc.server.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list for the primitive data type int.
 */

public class IntList implements Serializable{
	
	/**
	 * Backing array; its length is the capacity and may exceed size.
	 */
	private int[] list;
	private int size=0;

	public IntList() {
		this(10);
	}

	public IntList(int initialSize) {
		list = new int[initialSize];
		size=0;
	}
	
	/**
	 * Only resets size, so the array keeps its capacity for reuse.
	 */
	public void clear()
	{
		size=0;
	}
	public int append(int element) {
		return insert(element, size);
	}
	
	/**
	 * Position must lie in 0..size; the arraycopy first shifts entries from position onward one
	 * slot right, then the element is written into the freed slot.
	 */
	public int insert(int element, int position) {
		ensureCapacity(size + 1);
		System.arraycopy(list, position, list, position + 1, size
				- position);
		list[position] = element;
		size++;
		return position;
	}

	public void set(int idx, int element) {
		if(idx<0||idx>=size)throw new IndexOutOfBoundsException();
		list[idx] = element;
	}

	public int get(int idx) {
		if(idx<0||idx>=size)throw new IndexOutOfBoundsException();
		return list[idx];
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return (size == 0);
	}
	
	public int[] toArray()
	{
	return Arrays.copyOf(list,size);
	}

	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append("(");
		for (int i = 0; i < size; i++) {
			if (i > 0)
				res.append(",");
			res.append(list[i]);
		}
		res.append(")");
		return res.toString();
	}

	/**
	 * This method ensures that the output array has at least a specified
	 * capacity.
	 * 
	 * @param minCapacity
	 *            The minimum required capacity of the array.
	 */
	private void ensureCapacity(int minCapacity) {
		int oldCapacity = list.length;

		if (oldCapacity < minCapacity) {
			int oldData[] = list;
			// Grows by half plus one: capacity 10 becomes 16, and capacity 0 becomes 1, so one
			// step always covers size + 1.
			int newCapacity = (oldCapacity * 3) / 2 + 1;

			list = new int[newCapacity];
			System.arraycopy(oldData, 0, list, 0, oldData.length);
		}
	}

	public boolean contains(int l) {
		for (int i = 0; i < size; i++) {
			if (list[i] == l)
				return true;
		}
		return false;
	}
	
}
