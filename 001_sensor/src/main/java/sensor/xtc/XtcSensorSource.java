/*
 * Combines a sensor source with an XTC stream handler, exposing per-container sources by index,
 * one system source, and an update that may throw RemoteException.
 */
package sensor.xtc;

import java.rmi.RemoteException;

import sensor.SensorSource;
import sensor.xtc.container.ContainerSensorSource;
import sensor.xtc.system.SystemSensorSource;

import streaming.xtc.XtcStreamHandler;

public interface XtcSensorSource extends SensorSource, XtcStreamHandler {
    int getContainerCount();
    ContainerSensorSource getContainer(int index);
    SystemSensorSource getSystem();

    void update() throws RemoteException;
}
