/*
 * Immutable snapshot of system CPU usage, memory figures and a nanosecond timestamp, filled once
 * by the constructor and read through getters. The ConstructorProperties annotation lets the JMX
 * MXBean framework rebuild a snapshot from open data, passing each listed value to the constructor
 * position it names.
 */
package xtc.server.sam.misc;

import java.beans.ConstructorProperties;

public class SystemInformationImpl implements SystemMXBean
{
	private double systemCpuUsage;
	private double totalCpuUsage;
	private double userCpuUsage;
	private long memoryTotal;
	private long memoryFree;
	private long memoryUsed;
    private long systemNanoTime;
	
	public double getSystemCpuUsage()
	{
		return this.systemCpuUsage;
	}
	
    public long getSystemNanoTime()
    {
        return this.systemNanoTime;
    }
    
	public double getTotalCpuUsage()
	{
		return this.totalCpuUsage;
	}
	
	public double getUserCpuUsage()
	{
		return this.userCpuUsage;
	}
	
	public long getFreeMemory()
	{
		return this.memoryFree;
	}
	
	public long getTotalMemory()
	{
		return this.memoryTotal;
	}
	
	public long getUsedMemory()
	{
		return this.memoryUsed;
	}	

	/**
	 * The names totalMemory, freeMemory and usedMemory follow the getter property names rather
	 * than the memoryTotal-style field names, because the property mapping matches getters.
	 */
	@ConstructorProperties({"systemNanoTime", "totalCpuUsage", "systemCpuUsage", "userCpuUsage", "totalMemory", "freeMemory", "usedMemory"})
	public SystemInformationImpl(long systemNanoTime, double totalCpuUsage, double systemCpuUsage, double userCpuUsage, long totalMemory, long freeMemory, long usedMemory)
	{
        this.systemNanoTime = systemNanoTime;
		this.totalCpuUsage = totalCpuUsage;
        this.systemCpuUsage = systemCpuUsage;
        this.userCpuUsage = userCpuUsage;

        this.memoryTotal = totalMemory;
        this.memoryFree = freeMemory;
		this.memoryUsed = usedMemory;
	}
}
