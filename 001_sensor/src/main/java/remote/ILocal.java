/*
 * Abstract base restating every IRemote operation without RemoteException, so code holding an
 * ILocal can call them without catching it.
 */
package remote;

public abstract class ILocal implements IRemote {

	public abstract void startStreaming();

	public abstract void stopStreaming();

	public abstract void resetMonitoring();

	public abstract MonitoringState getMonitoringState();

	public abstract int addCheckpoint();

	public abstract int getCheckpoint();

}
