package xtc.server.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe map from keys to int values; -1 stands for "absent".
 */
public class ConcurrentIntValueHashMap<K> {

	private final ConcurrentHashMap<K, Integer> map;

	public ConcurrentIntValueHashMap() {
		map = new ConcurrentHashMap<K, Integer>();
	}

	public ConcurrentIntValueHashMap(int initialCapacity) {
		map = new ConcurrentHashMap<K, Integer>(initialCapacity);
	}

	/**
	 * @return the value of key, or -1 if key is absent
	 */
	public int get(K key) {
		Integer v = map.get(key);
		// A stored -1 cannot be told from an absent key.
		return (v == null) ? -1 : v;
	}

	public void put(K key, int value) {
		// Putting -1 makes the key look absent to get, though keySet still holds it.
		map.put(key, value);
	}

	/**
	 * Puts the value only if key is absent.
	 * @return -1 if the value was put, else the value already held
	 */
	public int putIfAbsent(K key, int value) {
		// Atomic: of two concurrent calls for one key, exactly one puts its value.
		Integer v = map.putIfAbsent(key, value);
		return (v == null) ? -1 : v;
	}

	public Set<K> keySet() {
		// A live view backed by the map.
		return map.keySet();
	}
}
