/*
 * Encodes path index keys with the 4-byte PCR ahead of the DeweyID bytes, and decodes them by
 * splitting a key at offset four.
 */
package xtc.server.accessSvc.idxMgr.path.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.XTCcalc;

public class PCRClusterPathEncoder implements PathEncoder 
{
	/**
	 * Everything after the first four bytes is the DeweyID. For a 7-byte key, bytes 4 to 6 become
	 * the ID, and the PCR from bytes 0 to 3 is attached to it.
	 */
	public XTCdeweyID decodeDeweyID( int docID, byte[] key )
	{
		byte[] deweyKey = new byte[key.length - 4];
		System.arraycopy(key, 4, deweyKey, 0, deweyKey.length);
		
		XTCdeweyID resultID = new XTCdeweyID( docID, deweyKey );
		resultID.setPCR( this.decodePCR( key ) );
		
		return resultID;
	}
	
	public int decodePCR( byte[] key )
	{
		return XTCcalc.getInt( key, 0, 4 );
	}
	
	public byte[] encodeKey( XTCdeweyID deweyID, int pcr )
	{
		byte[] pcrBytes = XTCcalc.getBytes( 4, pcr );
		byte[] deweyIDBytes = deweyID.toBytes();
		
		// key layout: 4 bytes PCR followed by the DeweyID bytes
		byte[] result = new byte[4 + deweyIDBytes.length];
		System.arraycopy(pcrBytes, 0, result, 0, pcrBytes.length);
		System.arraycopy(deweyIDBytes, 0, result, 4, deweyIDBytes.length);
		
		return result;
	}
	
	public String valueToString( byte[] value )
	{	
		int pcr = this.decodePCR( value );
		// Formats the key as DeweyID(PCR), decoding with document number 0.
		XTCdeweyID splid = this.decodeDeweyID( 0, value );
		
		return String.format( "%s(%s)", splid, pcr );
	}
	
	@Override
	public FieldType getKeyType()
	{
		return FieldType.PATH_PCRCLUSTERING;
	}

	@Override
	public FieldType getValueType()
	{
		return FieldType.NULL;
	}

	/**
	 * true makes PathIndexBuilder pass these keys through an external merge sort before they are
	 * loaded.
	 */
	@Override
	public boolean sortRequired()
	{
		return true;
	}	
}
