// Stand-in for the JDSL library (jdsl.core.api.ObjectIterator), which no package registry serves.
// Only the members the buffer replacement policies LRD2, LRUk2 and CFDC10 use.
package jdsl.core.api;

public interface ObjectIterator {

	boolean hasNext();

	Object nextObject();
}
