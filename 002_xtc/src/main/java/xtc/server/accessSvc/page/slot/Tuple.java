package xtc.server.accessSvc.page.slot;

/**
 * The {@link Tuple} interface provides multiple accessors and mutators to
 * manipulate or read out the tuple elements (attribute values). IMPORTANT: the
 * implementing classes are responsible, that at each point of the lifetime of a
 * tuple instance and all half-build tuple instances, all the defined table
 * constraints (primary / unique key constraints, dense index, cardinality) must
 * be fulfilled.
 */
public interface Tuple {
	/**
	 * Sets the value of the specified field of this tuple to the specified
	 * value. If the entry has already been previously used or defined, the
	 * value will be replaced. If the indicated entry has NOT been defined or
	 * has not been used before, the field will be created in the tuple.
	 * 
	 * @param field
	 *            Determines the index field of this tuple to modify or create.
	 *            <br />
	 *            <b>Very Important:</b> This field specifies the index /
	 *            ordinal number in the order of pre-definition in the table
	 *            description.
	 * @param value
	 *            The binary-encoded value to store at the indicated position.
	 */
	public void set(int field, byte[] value);

	/**
	 * Returns the value of the specified field of this tuple.
	 * 
	 * @param field
	 *            Determines the index field to read out of this tuple.
	 *            <br />
	 *            <b>Very Important:</b> This field specifies the index /
	 *            ordinal number in the order of pre-definition in the table
	 *            description.
	 * @return The binary-encoded field value of the selected tuple field. If
	 *         there was no value stored or defined in that field, the method
	 *         will return null.
	 */
	public byte[] get(int field);

	/**
	 * Returns the size (the count) of all tuple fields defined in this tuple.
	 * Depending on the internal tuple representation, this method could produce
	 * more overhead as expected.<br />
	 * 
	 * @return The number of fields defined in this tuple (some of them could
	 *         map to internal null values).
	 */
	public int getSize();

	/**
	 * Constructs a binary Java array ([][]) based on the inner tuple
	 * representation and returns a compatible array representation. The
	 * construction of the tuple copy always depends on the inner tuple
	 * structure and could therefore produce some overhead. If no array copy is
	 * necessary, this method should never be used.
	 * @return A binary Java array (byte[][]) which represents the same
	 *         state and data of this tuple. The array size will always be equal
	 *         to the value returned by the {@link #getSize()} method.
	 */
	public byte[][] toArray();
}
