package xtc.server.accessSvc.idxMgr.cas;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.nodeSvc.XTCdeweyID;

/**
 * This cas index iterator provide access to indexed meta data information
 * for given document contents.
 */
public interface CASIndexIterator {
	/**
	 * Get the content object of the current iterator postion.
	 * 
	 * @return An object of the correct content type of this index.
	 * @throws IndexAccessException If some error occurs during a data access.
	 */	
	public String getContent() throws IndexAccessException;
		
	/**
	 * Get the DeweyID of the indexed attribute.
	 * 
	 * @return The DeweyID of the current cas index entry.
	 * @throws IndexAccessException
	 */
	public XTCdeweyID getDeweyID() throws IndexAccessException;
	
	/**
	 * Get the current path class reference (PCR) of the current cas index entry.
	 * 
	 * @return The current path class reference (PCR).
	 * @throws IndexAccessException
	 */
	public int getPCR() throws IndexAccessException;

	/**
	 * Close the index iterator and the belongings files.
	 * 
	 * @throws IndexAccessException
	 */
	public void close() throws IndexAccessException;

	/**
	 * Move to the next content entry.
	 * 
	 * @return The success of moving the iterator.
	 * @throws IndexAccessException
	 */
	public boolean next() throws IndexAccessException;

}
