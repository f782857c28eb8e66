/*
 * System counters built from a SystemInformation: CPU usage as percentage doubles and memory as
 * longs, each paired with a sensor that reads the matching value back from this source.
 */
package sensor.xtc.system;

import sensor.SensorSource;

import xtc.server.sam.misc.SystemInformation;

public interface SystemSensorSource extends SensorSource {
	/**
	 * Takes the same SystemInformation type as update below; both are part of the contract, so
	 * implementations must provide both.
	 */
	void setSource(SystemInformation information);
	
	// cpu
	double getTotalCpuUsagePercent();
	double getSystemCpuUsagePercent();
	double getUserCpuUsagePercent();
	
	
	// memory
	long getTotalMemory();
	long getFreeMemory();
	long getUsedMemory();
	
	void update(SystemInformation information);
	
	TotalCpuLoadSensor getTotalCpuUsageSensor();
	UserCpuLoadSensor getUserCpuUsageSensor();
	SystemCpuLoadSensor getSystemCpuUsageSensor();
	
	TotalMemorySensor getTotalMemorySensor();
	FreeMemorySensor getFreeMemorySensor();
	UsedMemorySensor getUsedMemorySensor();
}
