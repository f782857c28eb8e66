// Stand-in for the JDSL library (jdsl.core.ref.ComparableComparator), which no package registry serves.
// Only the members the buffer replacement policies LRD2, LRUk2 and CFDC10 use.
package jdsl.core.ref;

import java.util.Comparator;

/**
 * Compares keys by their natural order.
 */
public class ComparableComparator implements Comparator<Object> {

	@SuppressWarnings("unchecked")
	public int compare(Object a, Object b) {
		return ((Comparable<Object>) a).compareTo(b);
	}
}
