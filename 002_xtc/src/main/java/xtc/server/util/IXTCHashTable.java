/*
 * A hash table keyed by byte arrays with int values, offering put, get and pop.
 */
package xtc.server.util;

import xtc.server.XTCexception;

public interface IXTCHashTable {

	public void put(byte[] key, int value) throws XTCexception;

	public int get(byte[] key) throws XTCexception;
	
	public int pop(byte[] key) throws XTCexception;
}
