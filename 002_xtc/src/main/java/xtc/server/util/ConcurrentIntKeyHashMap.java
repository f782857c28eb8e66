package xtc.server.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe map from int keys to values; get returns null for an absent key.
 */
public class ConcurrentIntKeyHashMap<V> extends ConcurrentHashMap<Integer, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are boxed Integers; like ConcurrentHashMap, null keys and values are rejected.
	 */
	public ConcurrentIntKeyHashMap() {
		super();
	}

	public ConcurrentIntKeyHashMap(int initialCapacity) {
		super(initialCapacity);
	}
}
