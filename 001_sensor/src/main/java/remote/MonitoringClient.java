/*
 * Client-side proxy that forwards each monitoring call unchanged to an IRemote stub, either
 * supplied directly or fetched by name from an RMI registry. Exceptions from the remote side pass
 * straight through to the caller.
 */
package remote;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class MonitoringClient implements IRemote {

	private static final long serialVersionUID = -7887928668205107988L;

	@Override
	public void startStreaming() throws RemoteException {
		serverObject.startStreaming();
	}

	@Override
	public void stopStreaming() throws RemoteException {
		serverObject.stopStreaming();
	}

	@Override
	public MonitoringState getMonitoringState() throws RemoteException {
		return serverObject.getMonitoringState();
	}

	@Override
	public int getCheckpoint() throws RemoteException {
		return serverObject.getCheckpoint();
	}

	@Override
	public int addCheckpoint() throws RemoteException {
		return serverObject.addCheckpoint();
	}

	private IRemote serverObject;

	public MonitoringClient(IRemote serverObject) {
		this.serverObject = serverObject;
	}

	/**
	 * Uses the registry on the given host and port; lookup throws NotBoundException if nothing is
	 * bound under name.
	 */
	public MonitoringClient(String hostname, int port, String name) throws RemoteException, NotBoundException {
		Registry registry = LocateRegistry.getRegistry(hostname, port);
		serverObject = (IRemote) registry.lookup(name);
	}

	/**
	 * The argument order differs from the three-argument constructor, and this one uses the
	 * registry on the local host.
	 */
	public MonitoringClient(String name, int port) throws RemoteException, NotBoundException {
		Registry registry = LocateRegistry.getRegistry(port);
		serverObject = (IRemote) registry.lookup(name);
	}

	@Override
	public void resetMonitoring() throws RemoteException {
		serverObject.resetMonitoring();
	}
}
