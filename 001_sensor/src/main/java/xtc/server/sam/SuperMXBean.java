package xtc.server.sam;

import java.rmi.RemoteException;

import xtc.server.sam.misc.SystemInformation;

/**
 * Provides the entry points for the MBean server
 */
public interface SuperMXBean {
	public SystemInformation getSystemMXBean() throws RemoteException;
	public int getContainerCount() throws RemoteException;
	/**
	 * mContainerNo selects the container; presumably ranges up to getContainerCount().
	 */
	public ContainerInformation getContainer(int mContainerNo) throws RemoteException;

}
