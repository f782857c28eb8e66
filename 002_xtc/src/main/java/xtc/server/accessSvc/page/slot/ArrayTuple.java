package xtc.server.accessSvc.page.slot;

import java.util.Arrays;

/**
 * This class represents a very simple implementation of the tuple
 * interface based on a simple byte array. This is minimum
 * functionality without any checks for permitted field and attribute
 * types. The stored entries are simply opaque byte arrays which are
 * associated with an index (entry number / ordinal field number).
 *   <br />
 * <b>Important:</b>
 *   <br />
 * This class and also all the implementations of the {@link SlottedPage}
 * interface will not check for cardinality constraints which must hold
 * for tables. The caller is responsible to observe the cardinality constraints
 * of the table and configured indices.
 *
 * @see Tuple
 */
public class ArrayTuple implements Tuple {
	/**
	 * The inner representation of the tuple as a simple byte array.
	 */
	private byte[][] elements;

	/**
	 * Constructor. Creates a new empty tuple.
	 * 
	 * @param elementCount
	 *            The initial number of elements / attributes in this tuple.
	 *            <br />
	 *            Add more elements or replace elements using the
	 *            {@link #set(int, byte[])} method.
	 */
	public ArrayTuple(int elementCount) {
		this.elements = new byte[elementCount][];
	}

	/**
	 * Constructor. Creates a new tuple based on the provided array of byte
	 * arrays.
	 * 
	 * @param array
	 *            The array to use as the internal representation of the new
	 *            tuple. <b>Very important:</b> The provided array is directly
	 *            stored as the internal array. No copy creation will be done
	 *            here.
	 */
	public ArrayTuple(byte[][] array) {
		this.set(array);
	}

	@Override
	public byte[] get(int index) {
		// Out-of-range reads return null rather than throwing, matching the null returned for a
		// field that was never set.
		if (index < 0 || index >= this.elements.length)
			return null;

		return this.elements[index];
	}

	@Override
	public int getSize() {
		return this.elements.length;
	}

	@Override
	public void set(int index, byte[] value) {
		// Valid indices run from 0 to length inclusive; index == length appends one slot, so a
		// tuple of 3 fields accepts index 3 and grows to 4, while index 5 is rejected.
		if (index < 0 || index > this.elements.length)
			throw new IllegalArgumentException();

		// we have to resize the underlying array
		if (index >= this.elements.length) {
			// create a new array and copy the entries to it
			byte[][] copy = new byte[this.elements.length + 1][];
			System.arraycopy(this.elements, 0, copy, 0, this.elements.length);

			// change reference
			this.elements = copy;
		}

		this.elements[index] = value;
	}

	/**
	 * Replaces the current internal array representation with a new externally
	 * created instance.
	 * 
	 * @param array
	 *            The new internal array to use. <b>Very important:</b> The
	 *            provided array is directly stored as the internal array. No
	 *            copy creation will be done here.
	 */
	public void set(byte[][] array) {
		if (array == null)
			throw new IllegalArgumentException();

		// The caller keeps a live reference to the internal array, so later changes to it through
		// either side show up in this tuple.
		this.elements = array;
	}

	@Override
	public byte[][] toArray() {
		// Only the outer array is copied; the field byte arrays are shared with this tuple, so
		// changing their contents changes the tuple too.
		return Arrays.copyOf(this.elements, this.elements.length);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		boolean first = true;
		for (byte[] element : this.elements) {
			// A comma is written before every element except the first, e.g. {[1],null,[2, 3]}.
			if (!first)
				builder.append(",");
			
			if (element == null)
				builder.append("null");
			else
				builder.append(Arrays.toString(element));
			
			first = false;
		}
		
		builder.append("}");
		
		return builder.toString();
	}
}
