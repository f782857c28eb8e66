package xtc.server.metaData.vocabulary;

/**
 * This interface describes the methods to refer
 * to an implementation of a vocabulary.
 */
public interface VocIDMapping {

	/**
	 * Returns the int representation of the resource if it exists.
	 * @param entry to be translated to int representation
	 * @return
	 */
	public int translate(final String entry);

	/**
	 * Adds the entry to the vocabulary and returns its int representation.
	 * If the entry already exists then no change happens to the vocabulary,
	 * and the int representation is returned.
	 * @param entry
	 * @return int representation of the item
	 */
	public int add(final String entry);
	
	/**
	 * Returns the string representation of the item or null if it does not exist.
	 * @param id to be translated to string representation
	 * @return string representation of the item
	 */
	public String resolve(final int id);

	/**
	 * Checks the existence of an entry in the vocabulary.
	 * @param entry the String to be checked for existence
	 * @return true if the entry is an existing item, false otherwise
	 */
	public boolean exists(final String entry);


	/**
	 * Returns the int representation of the resource corresponding to the 
	 * byte representation given in input.
	 * @param entry to be translated to int representation
	 * @return
	 */
	public int translateByteArray(byte[] entry);

	/**
	 * Returns the byte representation of the item.
	 * @param id to be translated to byte representation
	 */
	public byte[] resolveByteArray(int id);
	
	/**
	 * Returns the absolute number of items in this Vocabulary.
	 * @return
	 */
	public int size();
}
