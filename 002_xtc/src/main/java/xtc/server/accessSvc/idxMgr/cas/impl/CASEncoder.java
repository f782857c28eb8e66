package xtc.server.accessSvc.idxMgr.cas.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;

/**
 * This interface encapsulate the different encoding / decoding
 * mechanism for different content indexes.
 */
public interface CASEncoder {
	/**
	 * Creates the content index key based on the string content.
	 * 
	 * @param content The content value of this index.
	 * @param deweyID The DeweyID for the content.
	 * @param pcr The current path class reference (PCR).
	 * @return The key encoding of the content.
	 */
	public byte[] encodeKey(String content, XTCdeweyID deweyID, int pcr);	


	/**
	 * Creates the content index key based on the integer content.
	 * 
	 * @param content The content value of this index.
	 * @param deweyID The DeweyID for the content.
	 * @param pcr The current path class reference (PCR).
	 * @return The key encoding of the content.
	 */
	public byte[] encodeKey(int content, XTCdeweyID deweyID, int pcr);


	/**
	 * Creates the content index key based on the double content.
	 * 
	 * @param content The content value of this index.
	 * @param deweyID The DeweyID for the content.
	 * @param pcr The current path class reference (PCR).
	 * @return The key encoding of the content.
	 */
	public byte[] encodeKey(double content, XTCdeweyID deweyID, int pcr);


	/**
	 * Creates the content index key based on the long content.
	 * 
	 * @param content The content value of this index.
	 * @param deweyID The DeweyID for the content.
	 * @param pcr The current path class reference (PCR).
	 * @return The key encoding of the content.
	 */
	public byte[] encodeKey(long content, XTCdeweyID deweyID, int pcr);


    /**
     * Creates the content index value based on the string content.
     * 
     * @param content The content value of this index.
     * @param deweyID The DeweyID for the content.
     * @param pcr The current path class reference (PCR).
     * @return The value encoding of the content.
     */
    public byte[] encodeValue(String content, XTCdeweyID deweyID, int pcr);


	/**
	 * Decode the content value of the byte encoded key information.
	 * 
	 * @param key The encoding of the index key.
	 * @param value The encoding of the index value.
	 * @return The readable / decoded string content.
	 */
	public String decodeContent(byte[] key, byte[] value);
	

	/**
	 * Decode the content value of the byte encoded key information.
	 * 
	 * @param key The encoding of the index key.
	 * @param value The encoding of the index value.
	 * @return The readable / decoded integer content.
	 */
	public int decodeIntContent(byte[] key, byte[] value);
	

	/**
	 * Decode the content value of the byte encoded key information.
	 * 
	 * @param key The encoding of the index key.
	 * @param value The encoding of the index value.
	 * @return The readable / decoded double content.
	 */
	public double decodeDoubleContent(byte[] key, byte[] value);
	

	/**
	 * Decode the content value of the byte encoded key information.
	 * 
	 * @param key The encoding of the index key.
	 * @param value The encoding of the index value.
	 * @return The readable / decoded long content.
	 */
	public long decodeLongContent(byte[] key, byte[] value);
	

	/**
	 * Decode the DeweyID of the byte encoded key or value information.
	 * 
	 * @param iPCR The PCR of the index entry.
	 * @param key The encoding of the index key.
	 * @param value The encoding of the index value.
	 * @return The readable / decoded deweyID.
	 */
	public XTCdeweyID decodeDeweyID(int iPCR, byte[] key, byte[] value);	
	

	/**
	 * Decode the PCR of the byte encoded key or value information.
	 * 
	 * @param key The encoding of the index key.
	 * @param value The encoding of the index value.
	 * @return The readable / decoded PCR.
	 */
	public int decodePCR(byte[] key, byte[] value);	
	
	/**
	 * Get the value key type of this encoder.
	 * 
	 * @return The field type of the content values in this index.
	 */
	public FieldType getValueType();	
	
	/**
	 * Get the index key type of this encoder.
	 * 
	 * @return The field type of the indexed content values.
	 */
	public FieldType getKeyType();
}
