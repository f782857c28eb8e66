package xtc.server.accessSvc;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;

/**
 * Scans the nodes of a subtree in document order: an element, then its attributes, then its
 * children.
 */
public interface SubtreeScanner {

	/**
	 * Callers close the scanner when done, also when stopping early, so the index iterator is
	 * released.
	 */
	public boolean hasNext() throws XTCexception;

	public XTCnode next() throws XTCexception;

	/** Releases the underlying index iterator; a second call does nothing. */
	public void close() throws XTCexception;
}
