/*
 * Sensor source refreshed from container information through update, which also exposes its
 * buffer-manager and IO-manager child sources.
 */
package sensor.xtc.container;

import sensor.SensorSource;
import sensor.xtc.buffer.BufferManagerSensorSource;
import sensor.xtc.io.IOManagerSensorSource;

import xtc.server.sam.ContainerInformation;

public interface ContainerSensorSource extends SensorSource {
	void update(ContainerInformation information);
	
	BufferManagerSensorSource getBufferManager();
	IOManagerSensorSource getIOManager();
}
