/*
 * Read-only getters for system nano time, CPU usage split into total, system and user, and total,
 * free and used memory.
 */
package xtc.server.sam.misc;

public interface SystemInformation {
	public long getSystemNanoTime();
	
	public double getTotalCpuUsage();
	
	public double getSystemCpuUsage();
	
	public double getUserCpuUsage();
	
	public long getTotalMemory();
	
	public long getFreeMemory();
	
	public long getUsedMemory();
	
}
