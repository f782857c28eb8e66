package xtc.driver.dom;

import java.io.Serializable;
import java.util.AbstractMap;

/**
 * Serializable key/value pair (the value may be null), e.g. a node and its children.
 */
public class Entry<K, V> extends AbstractMap.SimpleEntry<K, V> implements Serializable {

	/**
	 * A fixed version id keeps serialized entries readable while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public Entry(K key, V value) {
		super(key, value);
	}
}
