// Stand-in for the JDSL library (jdsl.core.ref.ArrayHeap), which no package registry serves.
// Only the members the buffer replacement policies LRD2, LRUk2 and CFDC10 use. Not thread-safe.
package jdsl.core.ref;

import java.util.Arrays;
import java.util.Comparator;

import jdsl.core.api.Locator;
import jdsl.core.api.ObjectIterator;
import jdsl.core.api.PriorityQueue;

/**
 * A binary min-heap in an array.
 */
public class ArrayHeap implements PriorityQueue {

	private final Comparator<Object> comparator;

	private Entry[] heap;

	private int size;

	/**
	 * @param shrink
	 *            ignored
	 */
	public ArrayHeap(Comparator<Object> comparator, int initialCapacity, boolean shrink) {
		this.comparator = comparator;
		// The shrink flag is ignored here and the array only grows, by doubling in insert, whereas
		// JDSL's ArrayHeap can shrink its array as entries are removed.
		this.heap = new Entry[Math.max(1, initialCapacity)];
	}

	public Locator insert(Object key, Object element) {
		if (size == heap.length) {
			heap = Arrays.copyOf(heap, size * 2);
		}
		Entry e = new Entry(key, element);
		e.index = size;
		heap[size++] = e;
		siftUp(e.index);
		return e;
	}

	public Object removeMin() {
		// An empty heap gives null in this stub, whereas JDSL's removeMin throws
		// EmptyContainerException.
		if (size == 0) {
			return null;
		}
		Entry min = heap[0];
		size--;
		if (size > 0) {
			move(heap[size], 0);
			siftDown(0);
		}
		heap[size] = null;
		min.index = -1;
		return min.element;
	}

	public Object replaceKey(Locator loc, Object key) {
		Entry e = (Entry) loc;
		Object old = e.key;
		e.key = key;
		siftUp(e.index);
		siftDown(e.index);
		return old;
	}

	public ObjectIterator keys() {
		final Object[] keys = new Object[size];
		for (int i = 0; i < size; i++) {
			keys[i] = heap[i].key;
		}
		return new ObjectIterator() {
			private int next = 0;

			public boolean hasNext() {
				return next < keys.length;
			}

			public Object nextObject() {
				return keys[next++];
			}
		};
	}

	public int size() {
		return size;
	}

	private void siftUp(int i) {
		Entry e = heap[i];
		while (i > 0) {
			int parent = (i - 1) / 2;
			if (comparator.compare(e.key, heap[parent].key) >= 0) {
				break;
			}
			move(heap[parent], i);
			i = parent;
		}
		move(e, i);
	}

	private void siftDown(int i) {
		Entry e = heap[i];
		while (true) {
			int child = 2 * i + 1;
			if (child >= size) {
				break;
			}
			if (child + 1 < size && comparator.compare(heap[child + 1].key, heap[child].key) < 0) {
				child++;
			}
			if (comparator.compare(heap[child].key, e.key) >= 0) {
				break;
			}
			move(heap[child], i);
			i = child;
		}
		move(e, i);
	}

	private void move(Entry e, int i) {
		heap[i] = e;
		e.index = i;
	}

	private static final class Entry implements Locator {
		Object key;
		final Object element;
		int index;

		Entry(Object key, Object element) {
			this.key = key;
			this.element = element;
		}

		public Object key() {
			return key;
		}

		public Object element() {
			return element;
		}
	}
}
