/*
 * Encodes path index keys with the DeweyID bytes first and the 4-byte PCR last. Decoding reads the
 * PCR from the final four bytes and the DeweyID from everything before them.
 */
package xtc.server.accessSvc.idxMgr.path.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.XTCcalc;

public class SplidClusterPathEncoder implements PathEncoder 
{
	public XTCdeweyID decodeDeweyID( int docID, byte[] key )
	{
		// For a 7-byte key, bytes 0 to 2 form the DeweyID and bytes 3 to 6 hold the PCR.
		byte[] deweyKey = new byte[key.length - 4];
		System.arraycopy(key, 0, deweyKey, 0, deweyKey.length);
		
		XTCdeweyID resultID = new XTCdeweyID( docID, deweyKey );
		resultID.setPCR( this.decodePCR( key ) );
		
		return resultID;
	}
	
	public int decodePCR( byte[] key )
	{
		// The PCR offset is counted from the end because the DeweyID length varies from key to
		// key.
		return XTCcalc.getInt( key, key.length - 4, 4 );
	}
	
	public byte[] encodeKey( XTCdeweyID deweyID, int pcr )
	{
		byte[] pcrBytes = XTCcalc.getBytes( 4, pcr );
		byte[] deweyIDBytes = deweyID.toBytes();
		
		// key layout: DeweyID bytes followed by 4 bytes PCR
		byte[] result = new byte[4 + deweyIDBytes.length];
		System.arraycopy(deweyIDBytes, 0, result, 0, deweyIDBytes.length);
		System.arraycopy(pcrBytes, 0, result, deweyIDBytes.length, pcrBytes.length);
		
		return result;
	}
	
	public String valueToString( byte[] value )
	{	
		int pcr = this.decodePCR( value );
		XTCdeweyID splid = this.decodeDeweyID( 0, value );
		
		return String.format( "%s(%s)", splid, pcr );
	}
	
	@Override
	public FieldType getKeyType()
	{
		return FieldType.PATH_SPLIDCLUSTERING;
	}

	@Override
	public FieldType getValueType()
	{
		return FieldType.NULL;
	}

	/**
	 * false makes PathIndexBuilder pass these keys through with sort type NoSort, in the order the
	 * callbacks produce them.
	 */
	@Override
	public boolean sortRequired()
	{
		return false;
	}	
}
