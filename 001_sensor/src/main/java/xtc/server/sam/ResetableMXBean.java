/*
 * Management interface with a single reset operation, shared by the buffer and IO beans.
 */
package xtc.server.sam;

public interface ResetableMXBean {
	public void reset();
}
