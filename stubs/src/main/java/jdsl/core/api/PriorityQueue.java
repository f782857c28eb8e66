// Stand-in for the JDSL library (jdsl.core.api.PriorityQueue), which no package registry serves.
// Only the members the buffer replacement policies LRD2, LRUk2 and CFDC10 use.
package jdsl.core.api;

/**
 * A min-priority queue of (key, element) entries.
 */
public interface PriorityQueue {

	/** Adds an entry and returns its locator. */
	Locator insert(Object key, Object element);

	/**
	 * Removes the entry with the smallest key and returns its element;
	 * <code>null</code> if the queue is empty.
	 */
	Object removeMin();

	/**
	 * Sets the key of the entry and restores the queue order.
	 * 
	 * @return the old key
	 */
	Object replaceKey(Locator loc, Object key);

	/** Iterates over the keys currently in the queue. */
	ObjectIterator keys();

	int size();
}
