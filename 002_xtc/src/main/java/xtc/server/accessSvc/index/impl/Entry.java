package xtc.server.accessSvc.index.impl;

/**
 * A key/value pair of an index, as the B+ index tests generate and load them.
 */
public class Entry {

	/**
	 * Arrays are kept as given, not copied; callers must not change them afterwards.
	 */
	public final byte[] key;

	public final byte[] value;

	public Entry(byte[] key, byte[] value) {
		this.key = key;
		this.value = value;
	}
}
