/*
 * Maps byte-array keys to ints in a java.util.Hashtable, wrapping each key so that lookups match
 * on array content rather than identity. get and pop throw XTCexception when the key is absent,
 * and put adds or replaces.
 */
package xtc.server.util;

import java.util.Arrays;
import java.util.Hashtable;

import xtc.server.XTCexception;

public class StdHashTable implements IXTCHashTable
{
	private Hashtable<XTCHashKey, Integer> ht;
	
	public StdHashTable(String fname,int hashTableEntries) 
	{
		// hashTableEntries sets only the initial capacity.
		ht = new Hashtable<XTCHashKey, Integer>(hashTableEntries);
	}

	@Override
	public int get(byte[] qryKey) throws XTCexception 
	{
		final XTCHashKey hk=new XTCHashKey(qryKey);
		Integer value=ht.get(hk);
		if(value==null)
			throw new XTCexception("std get");
		
		// Looks the key up a second time to produce the result.
		return ht.get(hk);
	}

	@Override
	public int pop(byte[] removeKey) throws XTCexception 
	{
		final XTCHashKey hk=new XTCHashKey(removeKey);
		Integer value=ht.get(hk);
		if(value==null)
			throw new XTCexception("std pop");
		
		// remove returns the value the key held before.
		return ht.remove(hk);
	}

	@Override
	public void put(byte[] addKey, int value) throws XTCexception 
	{ 
		final XTCHashKey hk=new XTCHashKey(addKey);
		// An existing key gets its value replaced.
		ht.put(hk,value);
	}
	
	
	/**
	 * Wraps a byte array so that it is hashed and compared by content.
	 */
	private static class XTCHashKey
	{	
		/**
		 * Holds the caller's array without copying it, so changing that array after a put changes
		 * its hash and strands the entry.
		 */
		private byte[] bytes;
		
		public XTCHashKey(byte[] bytes) 
		{
			this.bytes=bytes;
		}
		
		@Override
		public int hashCode() 
		{
			return Arrays.hashCode(bytes);
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(o instanceof XTCHashKey)
			{
				XTCHashKey hashKey=(XTCHashKey)o;
				return Arrays.equals(bytes,hashKey.bytes);
			}
			return false;
		}
	}

}
