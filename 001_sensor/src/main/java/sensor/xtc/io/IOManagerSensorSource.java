/*
 * IO-manager counters refreshed by update from an IOInformation; each long getter returns one
 * counter, and each sensor getter returns a sensor that reads the matching counter back from this
 * source.
 */
package sensor.xtc.io;

import sensor.SensorSource;

import xtc.server.sam.fileSvc.IOInformation;

public interface IOManagerSensorSource extends SensorSource {
	long getBlockAllocate();
	long getBlockRead();
	long getBlockWrite();
	long getBlockRelease();
	long getContainerExt();
	long getTotalBlockCount();
	long getFreeBlockCount();
	long getUsedBlockCount();
	
	/**
	 * Replaces the counters above; sensors keep no copy and call the getters each time their value
	 * is read, so they see the latest update.
	 */
	void update(IOInformation information);	
	
	BlockAllocatedCountSensor getBlockAllocatedSensor();
	BlockReadCountSensor getBlockReadSensor();
	BlockWriteCountSensor getBlockWriteSensor();
	BlockReleasedCountSensor getBlockReleaseSensor();
	ContainerExtentCountSensor getContainerExtentCountSensor();
	TotalBlockCountSensor getTotalBlockCountSensor();
	FreeBlockCountSensor getFreeBlockCountSensor();
	UsedBlockCountSensor getUsedBlockCountSensor();
}
