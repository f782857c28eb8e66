package xtc.server.accessSvc.index;

import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.propCtrl.buffer.PageID;

/**
 * An IndexIterator is used to manipulate individual indexes.
 * 
 * 
 */
public interface IndexIterator 
{
	/**
	 * Get key type
	 */
	public FieldType getKeyType() throws IndexAccessException;
	
	/**
	 * Get value type
	 */
	public FieldType getValueType() throws IndexAccessException;

	/**
	 * Get the maximum key size
	 */
	public int getMaxKeySize() throws IndexAccessException;

	/**
	 * @param value
	 * @return returns maximal valueSize to fit inline 
	 */
	public int getMaxInlineValueSize(int value) throws IndexAccessException;
	
	/**
	 * Method to get the key associated with an iterator
	 */
	public byte[] getKey() throws IndexAccessException;
	
	/**
	 * Method to get the value associated with an iterator
	 */
	public byte[] getValue() throws IndexAccessException;

	/**
	 * Method to insert a key/value pair into this index
	 */
	public void insert(byte key[], byte value[]) throws IndexAccessException;

	/**
	 * Method to insert a key/value pair into this index persistently
	 */
	public void insertPersistent(byte key[], byte value[]) throws IndexAccessException;

	/**
	 * Method to update the current value in this index
	 */
	public void update(byte value[]) throws IndexAccessException;

	/**
	 * Method to update the current value in this index persistently
	 */
	public void updatePersistent(byte value[]) throws IndexAccessException;

	/**
	 * Method to delete a value from this index
	 */
	public void delete() throws IndexAccessException;

	/**
	 * Method to delete a value from this index
	 */
	public void deletePersistent() throws IndexAccessException;

	/**
	 * Method to move forward
	 * @return boolean	true => new value exists, false otherwise
	 * end of collection is reached
	 * @throws IndexAccessException	w/ possible cause of underlying exceptions
	 */
	public boolean next() throws IndexAccessException;
	
	/**
	 * Method to close the IndexIterator
	 */
	public void close() throws IndexAccessException;
	
	/**
	 * Method to get current PageID of Iterator
	 */
	public PageID getCurrentPageID() throws IndexAccessException;
	
	/**
	 * @return lsn of current state
	 */
	public long getCurrentLSN() throws IndexAccessException;

	/**
	 * @return an indexStatistics object
	 */
	public IndexStatistics getStatistics();
	
	/**
	 * update statistics
	 */
	public void triggerStatistics();

	/**
	 * Method to move backwards
	 * @return boolean	true => new value exists, false otherwise
	 * beginning of collection is reached
	 * @throws IndexAccessException	w/ possible cause of underlying exceptions
	 */
	public boolean previous() throws IndexAccessException;
}
