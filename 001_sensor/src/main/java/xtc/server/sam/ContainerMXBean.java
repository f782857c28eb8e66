/*
 * MXBean-named view of ContainerInformation that adds nothing beyond the buffer and IO getters.
 */
package xtc.server.sam;

public interface ContainerMXBean extends ContainerInformation{
	
}
