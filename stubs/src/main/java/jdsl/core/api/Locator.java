// Stand-in for the JDSL library (jdsl.core.api.Locator), which no package registry serves.
// Only the members the buffer replacement policies LRD2, LRUk2 and CFDC10 use.
package jdsl.core.api;

/**
 * Handle of an entry in a {@link PriorityQueue}.
 */
public interface Locator {

	Object key();

	Object element();
}
