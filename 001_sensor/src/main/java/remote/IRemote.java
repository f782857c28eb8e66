/*
 * RMI contract for controlling a monitor: start or stop streaming, reset, read the state, and add
 * or read a checkpoint number; each call can throw RemoteException.
 */
package remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemote extends Remote {

	void startStreaming() throws RemoteException;

	void stopStreaming() throws RemoteException;

	void resetMonitoring() throws RemoteException;

	MonitoringState getMonitoringState() throws RemoteException;

	int addCheckpoint() throws RemoteException;

	int getCheckpoint() throws RemoteException;

}
