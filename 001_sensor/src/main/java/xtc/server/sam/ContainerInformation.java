package xtc.server.sam;

import xtc.server.sam.fileSvc.IOInformation;
import xtc.server.sam.propCtrl.BufferInformation;

/**
 * This interface should provide a unified access point for all subclasses
 * users who want to get information about the container
 * need an MBean interface because javax.management can only operate with 
 * interfaces according to the MXBEAN/MBEAN specification
 */
public interface ContainerInformation {
	/**
	 * Buffer statistics for this container, typed as an interface so JMX can expose it.
	 */
	public BufferInformation getBuffer();
	public IOInformation getIO();
}
