package xtc.server.util;

import java.util.ArrayList;

/**
 * A path of elements from the root to a node (e.g. the vocabulary ids along a path synopsis path).
 */
public class Path<E> extends ArrayList<E> {

	/**
	 * Element 0 is the root end, the last element the node.
	 */
	private static final long serialVersionUID = 1L;
}
