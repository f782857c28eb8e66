package xtc.server.accessSvc.index;

import java.io.PrintStream;

import xtc.server.accessSvc.SearchMode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * This is an interface to Index Management. A client of an Index Manager
 * uses this interface to create, drop and open an index. It will get an
 * IndexIterator to a created or opened index, whose methods will manipulate
 * key, value pairs of the index.
 * 
 */
public interface Index 
{
	/** string used during reformatting of metadata */
	public static final String PAGE_VERSION = "xtc.server.accessSvc.index.pageVersion";
	
	/**
	 * Method to select a single value from an index according to a given key value.
	 * @param ta
	 * @param pid
	 * @param key
	 * @return value (byte array) corresponding to key, null if key can not be found
	 * @throws IndexAccessException
	 */
	public byte[] read(XTCtransaction ta, PageID pid, byte[] key)
		throws IndexAccessException;
	
	/**
	 * Method to insert keys and values into an index
	 * @param ta
	 * @param pid
	 * @param key
	 * @param value
	 * @throws IndexAccessException
	 */
	public void insert(XTCtransaction ta, PageID pid, byte[] key, byte[] value)
		throws IndexAccessException;
	
	/**
	 * Method to insert keys and values into an index
	 * @param ta
	 * @param pid
	 * @param key
	 * @param value
	 * @throws IndexAccessException
	 */
	public void insertPersistent(XTCtransaction ta, PageID pid, byte[] key, byte[] value)
		throws IndexAccessException;
	
	/**
	 * Method to update values in an index
	 * @param ta
	 * @param pid
	 * @param key
	 * @param oldValue
	 * @param newValue
	 * @throws IndexAccessException
	 */
	public void update(XTCtransaction ta, PageID pid, byte[] key, byte[] oldValue, byte[] newValue)
		throws IndexAccessException;

	/**
	 * Method to delete values from this index
	 * @param ta
	 * @param pid
	 * @param key
	 * @param value
	 * @throws IndexAccessException
	 */
	public void delete(XTCtransaction ta, PageID pid, byte[] key, byte[] value)
		throws IndexAccessException;

	/**
	 * Method to delete values from this index
	 * @param ta
	 * @param pid
	 * @param key
	 * @param value
	 * @throws IndexAccessException
	 */
	public void deletePersistent(XTCtransaction ta, PageID pid, byte[] key, byte[] value)
		throws IndexAccessException;

	/**
	 * Method to open an index for a given key interval and to get an iterator
	 * for further manipulation.
	 * @param ta
	 * @param pid
	 * @param searchMode
	 * @param lowKey
	 * @param highKey
	 * @param openMode
	 * @return iterator
	 * @throws IndexAccessException
	 */
	public IndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode,
			byte[] lowKey, byte[] highKey, OpenMode openMode)
		throws IndexAccessException;
	
	/**
	 * Method to open an index at a given state and for a given key interval and to get an iterator
	 * for further manipulation. The state is given by forMetaPage and forLsn.
	 * 
	 * @param ta
	 * @param pid
	 * @param searchMode
	 * @param lowKey
	 * @param highKey
	 * @param openMode
	 * @param forMetaPage
	 * @param forLsn
	 * @return iterator
	 * @throws IndexAccessException
	 */
	public IndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode,
			byte[] lowKey, byte[] highKey, OpenMode openMode, 
			PageID forMetaPage, long forLsn)
		throws IndexAccessException;
	
	
	/**
	 * Method to create a new index
	 * @param ta
	 * @param containerNo
	 * @param keyType
	 * @param valueType
	 * @param unique
	 * @return page ID of the created index
	 * @throws IndexAccessException
	 */
	public PageID createIndex(XTCtransaction ta, int containerNo, FieldType keyType, FieldType valueType, boolean unique)
		throws IndexAccessException;

	/**
	 * Method to create a new index
	 * @param ta
	 * @param containerNo
	 * @param keyType
	 * @param valueType
	 * @param unique
	 * @param compression indicates whether keys are compressed
	 * @return page ID of the created index
	 * @throws IndexAccessException
	 */
	public PageID createIndex(XTCtransaction ta, int containerNo, FieldType keyType, FieldType valueType,
			boolean unique, boolean compression)
		throws IndexAccessException;
	
	/**
	 * Method to drop the index belonging to pageID
	 * @throws IndexAccessException	if index does not exist
	 */
	public void dropIndex(XTCtransaction ta, PageID pageID)
		throws IndexAccessException;	
	
	/**
	 * callback mechanism to obtain information about an index
	 * @throws IndexAccessException	if index does not exist
	 */
	public void traverse(XTCtransaction ta, PageID pageID, IndexVisitor visitor)
		throws IndexAccessException;	

	/**
	 * writes the contents of an index to the given stream
	 * @throws IndexAccessException	if index does not exist
	 */
	public void dump(XTCtransaction ta, PageID pageID, PrintStream out)
		throws IndexAccessException;
}
